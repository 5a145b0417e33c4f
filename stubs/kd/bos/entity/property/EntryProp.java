/* Stand-in for the platform (not part of the permission module): an entry (child rows) of an entity; the rows live
   in the entry table (alias), linked to the owner by the parent column. */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;
    private final String parentColumn;
    private final String seqColumn;

    public EntryProp(String name, EntryType itemType, String parentColumn, String seqColumn) {
        super(name, itemType.getAlias(), Types.ARRAY);
        this.itemType = itemType;
        this.parentColumn = parentColumn;
        this.seqColumn = seqColumn;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** The column of the entry table holding the owner's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    /** The column of the entry table holding the row's position. */
    public String getSeqColumn() {
        return seqColumn;
    }
}
