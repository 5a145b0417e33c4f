/* Stand-in for the platform (not part of the permission module): a reference to an org (bos_org), with the org
   function and view scheme it is restricted to. */
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {

    private final String orgFunc;
    private final String viewScheme;

    public OrgProp(String name, String alias, int dbType, String baseEntityId, String orgFunc, String viewScheme) {
        super(name, alias, dbType, baseEntityId, null);
        this.orgFunc = orgFunc == null ? "" : orgFunc;
        this.viewScheme = viewScheme;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return viewScheme == null || viewScheme.isEmpty() ? null : new OrgViewSchemeProp(viewScheme);
    }
}
