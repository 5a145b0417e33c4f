/* Stand-in for the platform (not part of the permission module): a reference to a record of another entity; the
   column holds the record's id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.RefEntityTypeCache;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final String orgProp;

    public BasedataProp(String name, String alias, int dbType, String baseEntityId, String orgProp) {
        super(name, alias, dbType);
        this.baseEntityId = baseEntityId;
        this.orgProp = orgProp;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The key of the org property this reference depends on, or null. */
    public String getOrgProp() {
        return orgProp;
    }

    /** The referenced entity's type, or null when it is unknown. */
    public DynamicObjectType getComplexType() {
        try {
            return RefEntityTypeCache.getRefEntityType(baseEntityId, true);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
