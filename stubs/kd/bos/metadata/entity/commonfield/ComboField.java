/* Stand-in for the platform (not part of the permission module): a combo (drop-down) field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboField extends Field<IDataEntityProperty> {
    public ComboField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
