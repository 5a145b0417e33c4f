/* Stand-in for the platform (not part of the permission module): an entity type: its name, its table (alias), its
   properties and its primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private String alias;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this(name, "");
    }

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? "" : alias;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table of the type. */
    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of this name (letter case ignored), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property; a property keeps the type it was first added to as its parent. */
    public void addProperty(DynamicProperty property) {
        if (property.getParent() == null) {
            property.setParent(this);
        }
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** Adds the primary key property (first in the property list). */
    public void setPrimaryKey(DynamicSimpleProperty pk) {
        addProperty(pk);
        properties.remove(pk);
        properties.add(0, pk);
        primaryKey = pk;
    }

    /** A copy that shares the property objects but has its own property lists. */
    @Override
    public Object clone() {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            copy.properties.addAll(properties);
            copy.byName = new HashMap<>(byName);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
