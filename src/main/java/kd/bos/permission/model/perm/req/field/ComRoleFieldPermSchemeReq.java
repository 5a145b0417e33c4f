/*
 * Filter of the field-permission schemes of common roles; a null or empty set does not filter.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

/**
 * Every filter, enableSet and sensitiveSet included, is a Set<String>, so their values are given
 * as strings and not as booleans.
 */
public class ComRoleFieldPermSchemeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields start null; each setter keeps the caller's set itself, so later changes to that set
     * are seen through this request.
     */
    private Set<String> roleIdSet;
    private Set<String> appIdSet;
    private Set<String> entNumSet;
    private Set<String> fieldFromSet;
    private Set<String> enableSet;
    /**
     * No constructor is declared, so a request is built with the implicit no-argument constructor
     * and then filled field by field through the setters.
     */
    private Set<String> sensitiveSet;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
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

    public Set<String> getFieldFromSet() {
        return fieldFromSet;
    }

    public void setFieldFromSet(Set<String> fieldFromSet) {
        this.fieldFromSet = fieldFromSet;
    }

    public Set<String> getEnableSet() {
        return enableSet;
    }

    public void setEnableSet(Set<String> enableSet) {
        this.enableSet = enableSet;
    }

    public Set<String> getSensitiveSet() {
        return sensitiveSet;
    }

    public void setSensitiveSet(Set<String> sensitiveSet) {
        this.sensitiveSet = sensitiveSet;
    }
}
