/* Stand-in for the platform (not part of the permission module): a multi-select reference; its rows live in a child
   table (alias) with columns fpkid, fid (the owner) and fbasedataid (the referenced id). */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final String orgFunc;
    private final String orgProp;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String table, String baseEntityId, DynamicObjectType itemType, String orgFunc,
            String orgProp) {
        super(name, table, Types.ARRAY);
        this.baseEntityId = baseEntityId;
        this.itemType = itemType;
        this.orgFunc = orgFunc == null ? "" : orgFunc;
        this.orgProp = orgProp;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public String getOrgProp() {
        return orgProp;
    }

    /** The row type: the reference fbasedataid. */
    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
