/* Stand-in for the platform (not part of the permission module): an entity (header or entry) of an
   entity's metadata with its items. A is its runtime type, P the runtime type of its fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<A, P> extends EntityItem<A> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key, A runtime) {
        super(key, runtime);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
