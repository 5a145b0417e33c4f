/*
 * The ids of the base data to load in one go, per kind; a null or empty set loads nothing of that
 * kind.
 */
package kd.bos.permission.model.perm.req.common;

import java.io.Serializable;
import java.util.Set;

/**
 * The sets are independent of one another. Their id types differ: Long for admin groups, orgs and
 * users, String for apps, entities, permission items and common roles, so a lookup in one of them
 * finds an id only when it is boxed as the matching type; an Integer 5 is not found in a Set<Long>
 * holding 5L.
 */
public class GetBaseDataDynMapReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All seven sets start null; each setter stores the caller's set as given, with no copy, so
     * changes to it afterwards are seen here.
     */
    private Set<Long> admGrpIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<Long> orgIdSet;
    private Set<Long> userIdSet;
    private Set<String> comRoleIdSet;

    public Set<Long> getAdmGrpIdSet() {
        return admGrpIdSet;
    }

    public void setAdmGrpIdSet(Set<Long> admGrpIdSet) {
        this.admGrpIdSet = admGrpIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getComRoleIdSet() {
        return comRoleIdSet;
    }

    public void setComRoleIdSet(Set<String> comRoleIdSet) {
        this.comRoleIdSet = comRoleIdSet;
    }
}
