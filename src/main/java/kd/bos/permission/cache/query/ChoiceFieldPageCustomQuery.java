/*
 * The selectable fields of an entity for the field-permission "choose field" page: the fields of
 * the header and of every entry and sub-entry, plus, one level deep, the fields of the entities
 * that base-data fields refer to. Each field is a map with "field_id" (the field key; for a field
 * of a referred entity "refField.field") and "field_name" (its display name, prefixed with the
 * entry's or the referring field's name). Properties without a display name are internal and left
 * out.
 */
package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChoiceFieldPageCustomQuery {

    private static final Log log = LogFactory.getLog(ChoiceFieldPageCustomQuery.class);

    public List<Map<String, String>> parseProperty(MainEntityType entityType) {
        List<Map<String, String>> result = new ArrayList<>();
        if (null != entityType) {
            addProperties(result, entityType.getProperties(), "", true, new LinkedHashSet<>());
        }
        return result;
    }

    private void addProperties(List<Map<String, String>> result, Iterable<IDataEntityProperty> props, String namePrefix,
            boolean expandRefs, Set<String> seen) {
        for (IDataEntityProperty prop : props) {
            String name = displayName(prop);
            if (prop instanceof EntryProp) {
                String entryName = name.isEmpty() ? prop.getName() : name;
                addProperties(result, ((EntryProp) prop).getItemType().getProperties(), namePrefix + entryName + ".",
                        expandRefs, seen);
                continue;
            }
            if (name.isEmpty() || !seen.add(prop.getName())) {
                continue;
            }
            add(result, prop.getName(), namePrefix + name);
            if (expandRefs && prop instanceof BasedataProp) {
                addRefProperties(result, (BasedataProp) prop, namePrefix + name);
            }
        }
    }

    /** The simple fields of the entity a base-data field refers to, keyed "field.refField". */
    private void addRefProperties(List<Map<String, String>> result, BasedataProp prop, String name) {
        String refEntity = prop.getBaseEntityId();
        if (null == refEntity || refEntity.trim().isEmpty()) {
            return;
        }
        try {
            for (IDataEntityProperty refProp : EntityMetadataCache.getDataEntityType(refEntity).getProperties()) {
                String refName = displayName(refProp);
                if (!refName.isEmpty() && !(refProp instanceof EntryProp)) {
                    add(result, prop.getName() + "." + refProp.getName(), name + "." + refName);
                }
            }
        } catch (Exception e) {
            log.warn("ChoiceFieldPageCustomQuery, referred entity not found: " + refEntity, e);
        }
    }

    private static void add(List<Map<String, String>> result, String fieldId, String fieldName) {
        Map<String, String> field = new HashMap<>(2);
        field.put("field_id", fieldId);
        field.put("field_name", fieldName);
        result.add(field);
    }

    private static String displayName(IDataEntityProperty prop) {
        LocaleString name = prop.getDisplayName();
        String text = null == name ? null : name.getLocaleValue();
        return null == text ? "" : text.trim();
    }
}
