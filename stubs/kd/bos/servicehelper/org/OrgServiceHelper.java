/* Stand-in for the platform (not part of the permission module): subordinate orgs in the administrative view. */
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    /** The enabled orgs below the given ones in the administrative view. */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.subordinates(OrgUnitServiceHelper.viewId(OrgUnitServiceHelper.ADMIN_VIEW), orgIds,
                includeSelf, false);
    }
}
