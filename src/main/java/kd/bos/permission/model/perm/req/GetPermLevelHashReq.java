/*
 * A user's permission-level look-up, optionally for one app and for given business roles;
 * withOutOrg says the look-up ignores the org dimension.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

public class GetPermLevelHashReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String appId;
    private Set<Long> busiRoleIdSet;
    /**
     * This flag defaults to false when the no-argument constructor is used.
     */
    private boolean withOutOrg;

    public GetPermLevelHashReq() {
    }

    /**
     * The busiRoleIdSet argument is stored as passed, not copied. Changes the caller later makes
     * to that set are visible through this request, and a null userId or appId is accepted without
     * any check.
     */
    public GetPermLevelHashReq(Long userId, String appId, Set<Long> busiRoleIdSet, boolean withOutOrg) {
        this.userId = userId;
        this.appId = appId;
        this.busiRoleIdSet = busiRoleIdSet;
        this.withOutOrg = withOutOrg;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Set<Long> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<Long> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }

    public boolean isWithOutOrg() {
        return withOutOrg;
    }

    public void setWithOutOrg(boolean withOutOrg) {
        this.withOutOrg = withOutOrg;
    }
}
