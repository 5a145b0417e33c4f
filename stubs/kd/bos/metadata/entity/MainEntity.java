/* Stand-in for the platform (not part of the permission module): the header entity of an entity's
   metadata; its id is the entity design id. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class MainEntity extends Entity<MainEntityType, IDataEntityProperty> {
    private final String id;

    public MainEntity(String id, MainEntityType type) {
        super(type.getName(), type);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
