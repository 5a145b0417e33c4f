/* Stand-in for the platform (not part of the permission module): a property held in one column. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    /** The column type as a java.sql.Types constant. */
    int getDbType();
}
