/* Stand-in for the platform (not part of the permission module): a property held in one column of the entity's
   table (text, number, flag, date). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty(String name, String alias, int dbType) {
        super(name, alias, dbType);
    }
}
