/*
 * Copy the permissions of one user to other users: which kinds to copy (direct grants, common
 * roles, business roles, disabled function permissions).
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserPermCopyReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceUserId;
    /**
     * Starts as an empty list rather than null, and the getter hands out this same list, so adding
     * to the returned list adds targets directly.
     */
    private List<Long> targetUserIds = new ArrayList<>(0);
    /**
     * The four copy flags are primitives that default to false, so a fresh request copies nothing
     * until at least one is set.
     */
    private boolean copyUserPerm;
    private boolean copyRole;
    private boolean copyBizRole;
    private boolean copyDisFuncPerm;

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public List<Long> getTargetUserIds() {
        return targetUserIds;
    }

    /**
     * Replaces the default list; passing null undoes the empty-list default.
     */
    public void setTargetUserIds(List<Long> targetUserIds) {
        this.targetUserIds = targetUserIds;
    }

    /**
     * The four read accessors carry no is or get prefix, so introspection that follows the
     * JavaBeans convention finds only the setters for these flags.
     */
    public boolean copyUserPerm() {
        return copyUserPerm;
    }

    public void setCopyUserPerm(boolean copyUserPerm) {
        this.copyUserPerm = copyUserPerm;
    }

    public boolean copyRole() {
        return copyRole;
    }

    public void setCopyRole(boolean copyRole) {
        this.copyRole = copyRole;
    }

    public boolean copyBizRole() {
        return copyBizRole;
    }

    public void setCopyBizRole(boolean copyBizRole) {
        this.copyBizRole = copyBizRole;
    }

    public boolean copyDisFuncPerm() {
        return copyDisFuncPerm;
    }

    public void setCopyDisFuncPerm(boolean copyDisFuncPerm) {
        this.copyDisFuncPerm = copyDisFuncPerm;
    }
}
