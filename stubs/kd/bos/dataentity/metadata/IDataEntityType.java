/* Stand-in for the platform (not part of the permission module): an entity type (main entity or entry). */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
