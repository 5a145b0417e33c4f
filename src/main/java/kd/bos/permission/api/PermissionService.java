/*
 * The permission service the platform looks up with ServiceFactory.getService(PermissionService.class).
 * Implemented by kd.bos.permission.api.impl.PermissionServiceImpl.
 */
package kd.bos.permission.api;

public interface PermissionService {

    /**
     * The dimension objects (orgs for "bos_org") on which the user holds a permission item of an
     * entity, through common roles, business roles and direct grants.
     *
     * @param userId         user
     * @param dimType        dimension type (entity of the dimension, e.g. "bos_org")
     * @param orgViewNumber  org view in which grants "including subordinates" are expanded
     * @param includeSubOrgs expand grants that include subordinates (org dimension only)
     * @param appId          app the permission is checked under; empty means any app
     * @param entityNum      entity
     * @param permItemId     permission item
     */
    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgViewNumber, boolean includeSubOrgs,
            String appId, String entityNum, String permItemId);
}
