/* Stand-in for the platform (not part of the permission module): a decimal field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalField extends Field<IDataEntityProperty> {
    public DecimalField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
