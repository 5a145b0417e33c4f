/* Stand-in for the platform (not part of the permission module): a check box field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CheckBoxField extends Field<IDataEntityProperty> {
    public CheckBoxField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
