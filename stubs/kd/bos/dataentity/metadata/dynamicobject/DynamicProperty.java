/* Stand-in for the platform (not part of the permission module): a property of a dynamic entity type; the alias is
   its database column (the child table for a collection property). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final int dbType;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name, String alias, int dbType) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
        this.dbType = dbType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /** The column type as a java.sql.Types constant. */
    public int getDbType() {
        return dbType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The type of the rows of a collection property (entry, multi-select reference); null for other properties. */
    public DynamicObjectType getItemType() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
