/*
 * A user's direct grants, optionally for one dimension type and given dimension objects.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * userId is a boxed Long, so an unfilled request carries null rather than 0; dimType and dimIds
 * also start null.
 */
public class UserDirectPermReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String dimType;
    private List<Long> dimIds;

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

    public List<Long> getDimIds() {
        return dimIds;
    }

    /**
     * Keeps the caller's list itself, without a copy.
     */
    public void setDimIds(List<Long> dimIds) {
        this.dimIds = dimIds;
    }
}
