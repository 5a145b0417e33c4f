/* Stand-in for the platform (not part of the permission module): a base-data field of an entity's
   metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataProp> {
    public BasedataField(String key, BasedataProp property) {
        super(key, property);
    }
}
