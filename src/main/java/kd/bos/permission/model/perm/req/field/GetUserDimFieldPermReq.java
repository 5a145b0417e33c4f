/*
 * Which field-permission rows to collect: users, apps, entities, dimension types (entities of the
 * dimension) and dimension objects; a null or empty set does not filter. Rows are handed back only
 * when returnType is 1. singleBizRoleId > 0 keeps to that one business role; anyAppIdCheckPerm
 * lets rows of any app count.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

public class GetUserDimFieldPermReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> userIdSet;
    private Set<String> appIdSet;
    private Set<String> entityNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Integer returnType = 1;
    private Long singleBizRoleId;
    private boolean anyAppIdCheckPerm;

    public GetUserDimFieldPermReq() {
    }

    /**
     * @param isoSet   control-type numbers; the queries filter by dimTypeSet, so it is not kept
     * @param orgIdSet org ids; the queries filter by dimIdSet, so it is not kept
     */
    public GetUserDimFieldPermReq(Set<Long> userIdSet, Set<String> appIdSet, Set<String> entityNumSet, Set<String> dimTypeSet,
            Set<String> isoSet, Set<Long> orgIdSet, Set<Long> dimIdSet, Integer returnType) {
        this.userIdSet = userIdSet;
        this.appIdSet = appIdSet;
        this.entityNumSet = entityNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.returnType = returnType;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public void setEntityNumSet(Set<String> entityNumSet) {
        this.entityNumSet = entityNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }

    public Long getSingleBizRoleId() {
        return singleBizRoleId;
    }

    public void setSingleBizRoleId(Long singleBizRoleId) {
        this.singleBizRoleId = singleBizRoleId;
    }

    public boolean isAnyAppIdCheckPerm() {
        return anyAppIdCheckPerm;
    }

    public void setAnyAppIdCheckPerm(boolean anyAppIdCheckPerm) {
        this.anyAppIdCheckPerm = anyAppIdCheckPerm;
    }
}
