/* Stand-in for the platform (not part of the permission module): an entity's metadata built from its
   runtime entity type: the header entity, one entry entity per entry, and one field item per property
   (its class tells the field kind, see Field.of). */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private final MainEntity rootEntity;
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String id, MainEntityType type) {
        super(id);
        rootEntity = new MainEntity(id, type);
        entitys.add(rootEntity);
        fill(rootEntity, type);
    }

    private void fill(Entity<?, ?> entity, DynamicObjectType type) {
        if (type == null || type.getProperties() == null) {
            return;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop == type.getPrimaryKey()) {
                continue;
            }
            if (prop instanceof EntryProp) {
                EntryEntity entry = new EntryEntity(prop.getName(), ((EntryProp) prop).getItemType());
                entity.getItems().add(entry);
                entitys.add(entry);
                fill(entry, entry.getRuntime());
            } else {
                entity.getItems().add(Field.of(prop));
            }
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }

    /** The field with the given key in any entity, or null. */
    public Field<?> getFieldByKey(String key) {
        for (Entity<?, ?> entity : entitys) {
            for (EntityItem<?> item : entity.getItems()) {
                if (item instanceof Field && item.getKey().equals(key)) {
                    return (Field<?>) item;
                }
            }
        }
        return null;
    }
}
