/* Stand-in for the platform (not part of the permission module): reference views of entity types. */
package kd.bos.entity;

public class RefEntityTypeCache {

    /** The referenced view of an entity with all its properties; throws for an unknown entity. */
    public static RefEntityType getRefEntityType(String entityNumber, boolean full) {
        return new RefEntityType(EntityMetadataCache.getDataEntityType(entityNumber), null);
    }
}
