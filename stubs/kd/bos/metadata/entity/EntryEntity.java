/* Stand-in for the platform (not part of the permission module): an entry (child rows) of an entity's
   metadata. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryEntity extends Entity<DynamicObjectType, IDataEntityProperty> {
    public EntryEntity(String key, DynamicObjectType type) {
        super(key, type);
    }
}
