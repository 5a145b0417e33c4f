/* Stand-in for the platform (not part of the permission module): a text field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TextField extends Field<IDataEntityProperty> {
    public TextField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
