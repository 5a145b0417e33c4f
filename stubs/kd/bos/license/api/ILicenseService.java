/* Stand-in for the platform (not part of the permission module): the licence service. */
package kd.bos.license.api;

public interface ILicenseService {
    boolean isSingleOrgManageMode();

    int getModeType();
}
