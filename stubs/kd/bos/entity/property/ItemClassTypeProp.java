/* Stand-in for the platform (not part of the permission module): the property naming the entity an ItemClassProp
   refers to, with the entity types it may name. */
package kd.bos.entity.property;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ItemClassTypeProp extends DynamicSimpleProperty {

    private final Map<String, DynamicObjectType> itemTypes = new HashMap<>();
    private List<String> baseEntityIds = new ArrayList<>();
    private boolean editable;

    public ItemClassTypeProp(String name, String alias) {
        super(name, alias, Types.VARCHAR);
    }

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
