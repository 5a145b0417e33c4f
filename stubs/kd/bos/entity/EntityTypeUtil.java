/* Stand-in for the platform (not part of the permission module): filter fields of an entity and field
   paths with their captions. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    private EntityTypeUtil() {
    }

    /**
     * The fields a filter grid offers: every plain field by its key, every base-data field by its number
     * and name ("org.number", "org.name"), and entry fields behind their entry key. The primary keys and
     * multi-select base-data fields are left out.
     */
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        MainEntityType type = parameter.getDataEntityType();
        List<String> paths = new ArrayList<>();
        collect(type, "", paths);
        List<FilterField> fields = new ArrayList<>(paths.size());
        for (String path : paths) {
            FilterField field = FilterBuilder.getFilterField(type, path);
            if (field != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static void collect(DynamicObjectType type, String prefix, List<String> paths) {
        if (type == null || type.getProperties() == null) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey() || prop instanceof MulBasedataProp) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (prefix.isEmpty()) {
                    collect(((EntryProp) prop).getItemType(), prop.getName() + ".", paths);
                }
            } else if (prop instanceof BasedataProp) {
                String[] numberAndName = {"number", "name"};
                try {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                    if (ref instanceof BasedataEntityType) {
                        BasedataEntityType base = (BasedataEntityType) ref;
                        numberAndName = new String[] {base.getNumberProperty(), base.getNameProperty()};
                    }
                } catch (RuntimeException e) {
                    // an unknown referenced entity keeps the usual property names
                }
                for (String sub : numberAndName) {
                    if (sub != null && !sub.trim().isEmpty()) {
                        paths.add(prefix + prop.getName() + "." + sub);
                    }
                }
            } else {
                paths.add(prefix + prop.getName());
            }
        }
    }

    /** The field at the given path of the entity with its caption, or null when there is none. */
    public static FieldName getORMFieldName(String fieldName, MainEntityType type) {
        FilterField field = FilterBuilder.getFilterField(type, fieldName);
        return field == null ? null : new FieldName(field.getOrmFieldName(), field.getCaption());
    }
}
