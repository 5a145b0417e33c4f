/* Stand-in for the platform (not part of the permission module): field hiding in single-org mode. The
   stand-in host always runs with several orgs, so no field is hidden. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SingleOrgContextHelper {
    private SingleOrgContextHelper() {
    }

    public static boolean isFieldNeedHide(IDataEntityProperty prop) {
        return false;
    }
}
