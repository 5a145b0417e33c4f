/*
 * A user's roles per dimension object; with queryBySuperiorDimIds the ids are superior objects
 * whose grants include subordinates. viewNum is the org view.
 */
package kd.bos.permission.model.perm.req.userrole;

import java.io.Serializable;
import java.util.Set;

/**
 * userId is a boxed Long and starts null; the three other reference fields also start null, and no
 * setter checks one value against another.
 */
public class GetDimIdRoleIdSetMapReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;
    /**
     * Held by reference without a copy.
     */
    private Set<Long> dimIdSet;
    /**
     * Primitive, so it defaults to false: a request that never calls the setter does not ask for
     * the superior-object reading of dimIdSet.
     */
    private boolean queryBySuperiorDimIds;
    /**
     * A plain string, null until set; nothing here checks it against dimType.
     */
    private String viewNum;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public boolean isQueryBySuperiorDimIds() {
        return queryBySuperiorDimIds;
    }

    public void setQueryBySuperiorDimIds(boolean queryBySuperiorDimIds) {
        this.queryBySuperiorDimIds = queryBySuperiorDimIds;
    }

    public String getViewNum() {
        return viewNum;
    }

    public void setViewNum(String viewNum) {
        this.viewNum = viewNum;
    }
}
