/* Stand-in for the platform (not part of the permission module): the row type of an entry; its alias is the entry
   table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    public EntryType(String name, String table) {
        super(name, table);
    }
}
