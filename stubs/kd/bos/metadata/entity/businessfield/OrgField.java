/* Stand-in for the platform (not part of the permission module): an org field of an entity's metadata,
   with the org functions and view scheme of its property. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.metadata.entity.commonfield.Field;

public class OrgField extends Field<OrgProp> {
    public OrgField(String key, OrgProp property) {
        super(key, property);
    }

    public String getOrgFuncs() {
        return getRuntime().getOrgFunc();
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return getRuntime().getOrgViewScheme();
    }
}
