/* Stand-in for the platform (not part of the permission module): a reference whose entity is named by another
   property of the same row (the type property); the column holds the referenced id. */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassProp extends DynamicSimpleProperty {

    private final String typePropName;

    public ItemClassProp(String name, String alias, String typePropName) {
        super(name, alias, Types.BIGINT);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
