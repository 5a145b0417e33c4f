/* Stand-in for the platform (not part of the permission module): the type of a referenced entity as a reference
   sees it (its id and a chosen set of its properties). */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class RefEntityType extends DynamicObjectType {

    private final MainEntityType source;

    RefEntityType(MainEntityType source, List<String> propertyKeys) {
        super(source.getName(), source.getAlias());
        this.source = source;
        for (IDataEntityProperty p : source.getProperties()) {
            if (p == source.getPrimaryKey()) {
                setPrimaryKey((DynamicSimpleProperty) p);
            } else if (propertyKeys == null || propertyKeys.contains(p.getName())) {
                addProperty((DynamicProperty) p);
            }
        }
    }

    public IDataEntityProperty findProperty(String key) {
        return getProperty(key);
    }

    /** The type with the id and the given properties only. */
    public DynamicObjectType getSubEntityType(List<String> propertyKeys) {
        return new RefEntityType(source, propertyKeys);
    }
}
