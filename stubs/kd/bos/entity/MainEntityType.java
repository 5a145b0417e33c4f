/* Stand-in for the platform (not part of the permission module): the runtime type of an entity: the properties and
   table from the ORM mapping; app, display name, main org and permission control from the entity metadata rows
   (t_meta_mainentityinfo, t_meta_entity). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    private String mainOrg;

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    /** The property of this key on the entity or on one of its entries, or null. */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty p = getProperty(key);
        for (int i = 0; p == null && i < getProperties().size(); i++) {
            if (getProperties().get(i) instanceof EntryProp) {
                p = ((EntryProp) getProperties().get(i)).getItemType().getProperty(key);
            }
        }
        return p;
    }

    /** The fields of the entity and of its entries by key (no ids, no entries themselves). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), fields);
            }
        }
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p != type.getPrimaryKey() && !(p instanceof EntryProp)) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    public String getAppId() {
        String[] info = EntityMetadataCache.mainEntityInfo(getName());
        return info == null ? null : info[0];
    }

    public LocaleString getDisplayName() {
        return EntityMetadataCache.entityName(getName());
    }

    /** The main business org field: from the mapping, else from t_meta_mainentityinfo; empty when there is none. */
    public String getMainOrg() {
        if (mainOrg != null) {
            return mainOrg;
        }
        String[] info = EntityMetadataCache.mainEntityInfo(getName());
        return info == null ? "" : info[1];
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public PermissionControlType getPermissionControlType() {
        return EntityMetadataCache.getPermissionControlType(getName());
    }
}
