/* Stand-in for the platform (not part of the permission module): the org that system parameters are kept
   under, the root org. */
package kd.bos.param;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ParameterOrgUtils {
    public static long getParamRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
