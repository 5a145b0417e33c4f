/* Stand-in for the platform (not part of the permission module): a date and time field of an entity's metadata. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeField extends Field<IDataEntityProperty> {
    public DateTimeField(String key, IDataEntityProperty property) {
        super(key, property);
    }
}
