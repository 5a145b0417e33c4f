/* Stand-in for the platform (not part of the permission module): a drop-down list property holding its item value. */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {

    public ComboProp(String name, String alias) {
        super(name, alias, Types.VARCHAR);
    }
}
