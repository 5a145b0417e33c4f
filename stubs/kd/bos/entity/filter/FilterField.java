/* Stand-in for the platform (not part of the permission module): a field path of an entity resolved for
   filtering ("billno", "org.name", "entryentity.qty"; an entry field may also be named without its entry).
   It knows the ORM path, the caption, the referenced base-data entity and the value type. */
package kd.bos.entity.filter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class FilterField {
    private final String fieldName;
    private final String ormFieldName;
    private final LocaleString caption;
    private final String refEntityId;
    private final IDataEntityProperty fieldProp;
    private final int dbType;

    private FilterField(String fieldName, String ormFieldName, LocaleString caption, String refEntityId,
            IDataEntityProperty fieldProp, int dbType) {
        this.fieldName = fieldName;
        this.ormFieldName = ormFieldName;
        this.caption = caption;
        this.refEntityId = refEntityId;
        this.fieldProp = fieldProp;
        this.dbType = dbType;
    }

    /** Resolves a field path on the entity; null when a part of it does not exist. */
    static FilterField create(MainEntityType entityType, String fieldName, boolean withEntries) {
        if (entityType == null || fieldName == null || fieldName.trim().isEmpty()) {
            return null;
        }
        String[] segs = fieldName.trim().split("\\.");
        String prefix = "";
        List<String> captions = new ArrayList<>();
        String refEntityId = null;
        DynamicObjectType cur = entityType;
        for (int i = 0; i < segs.length; i++) {
            Object prop = cur.getProperty(segs[i]);
            if (i == 0) {
                IDataEntityProperty field = prop != null ? (IDataEntityProperty) prop : entityType.getAllFields().get(segs[0]);
                IDataEntityType parent = field == null ? null : field.getParent();
                if (parent instanceof DynamicObjectType && parent != entityType
                        && !Objects.equals(parent.getName(), entityType.getName())) {
                    // an entry field named without its entry
                    if (!withEntries) {
                        return null;
                    }
                    prefix = parent.getName() + ".";
                    cur = (DynamicObjectType) parent;
                }
                prop = field;
            }
            if (prop == null && "id".equals(segs[i])) {
                prop = cur.getPrimaryKey();
            }
            if (prop == null) {
                return null;
            }
            LocaleString display = prop instanceof IDataEntityProperty ? ((IDataEntityProperty) prop).getDisplayName() : null;
            captions.add(display == null || display.getLocaleValue() == null ? segs[i] : display.getLocaleValue());
            if (prop instanceof BasedataProp) {
                refEntityId = ((BasedataProp) prop).getBaseEntityId();
            }
            if (i == segs.length - 1) {
                int dbType = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDbType()
                        : prop instanceof ISimpleProperty ? ((ISimpleProperty) prop).getDbType() : Types.OTHER;
                return new FilterField(fieldName, prefix + fieldName.trim(), new LocaleString(String.join(".", captions)),
                        refEntityId, prop instanceof IDataEntityProperty ? (IDataEntityProperty) prop : null, dbType);
            }
            if (prop instanceof EntryProp && withEntries) {
                cur = ((EntryProp) prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                cur = entityType(refEntityId);
                if (cur == null) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return null;
    }

    private static MainEntityType entityType(String number) {
        try {
            return EntityMetadataCache.getDataEntityType(number);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The path as the ORM reads it (entry fields carry their entry key in front). */
    public String getOrmFieldName() {
        return ormFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The java.sql.Types code of the values, Types.OTHER when unknown. */
    public int getDbType() {
        return dbType;
    }

    /** Combo items are not part of the stand-in's property metadata, so the list is empty. */
    public List<ValueMapItem> getComboItems() {
        return new ArrayList<>(0);
    }
}
