/* Stand-in for the platform (not part of the permission module): the licence grants the standard mode only,
   whatever is set: never single-org management, never a special edition (mode types 2, 3, 4). */
package kd.bos.license.service;

import kd.bos.license.api.ILicenseService;

public class LicenseServiceImpl implements ILicenseService {
    /** The standard licence mode. */
    public static final int STANDARD_MODE = 1;

    @Override
    public boolean isSingleOrgManageMode() {
        return false;
    }

    @Override
    public int getModeType() {
        return STANDARD_MODE;
    }
}
