/* Stand-in for the platform (not part of the permission module): a long integer property (BIGINT column). */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class LongProp extends DynamicSimpleProperty {

    public LongProp(String name, String alias) {
        super(name, alias, Types.BIGINT);
    }
}
