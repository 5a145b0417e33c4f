/* Stand-in for the platform (not part of the permission module): a multi-select base-data field of an
   entity's metadata, with the org functions of its property. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<MulBasedataProp> {
    public MulBasedataField(String key, MulBasedataProp property) {
        super(key, property);
    }

    public String getOrgFuncs() {
        return getRuntime().getOrgFunc();
    }
}
