/* Stand-in for the platform (not part of the permission module): the base of design metadata objects. */
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;

    protected AbstractMetadata(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
