/* Stand-in for the platform (not part of the permission module): an integer field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IntegerField extends Field<IDataEntityProperty> {
    public IntegerField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
