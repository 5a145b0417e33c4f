/* Stand-in for the platform (not part of the permission module): an element of an entity's metadata (a
   field or an entity), keyed like its runtime element T. */
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String key;
    private final T runtime;

    public EntityItem(String key, T runtime) {
        this.key = key;
        this.runtime = runtime;
    }

    public String getKey() {
        return key;
    }

    /** The runtime element (property or entity type) this item describes. */
    public T getRuntime() {
        return runtime;
    }
}
