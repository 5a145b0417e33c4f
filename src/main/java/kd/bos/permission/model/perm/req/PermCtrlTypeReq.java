/*
 * Filter of permission control types: system tree-filter values, enable values, entities of the
 * dimension to include or to leave out, and control-type numbers. A null set does not filter.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * Each set is held by reference: neither the constructor nor any setter copies it, so a change the
 * caller makes to a set afterwards is seen through this request.
 */
public class PermCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> sysTreeFilterSet;
    private Set<String> enableSet;
    private Set<String> bizObjIdSet;
    private Set<String> excludeBizObjIdSet;
    private Set<String> numberSet;

    /**
     * Leaves all five sets null, which by the rule above means no filtering on any of them until a
     * setter is called.
     */
    public PermCtrlTypeReq() {
    }

    /**
     * Arguments follow the field order; all five share the type Set<String>, so the compiler will
     * not catch an exclude set passed in the include position or two sets swapped.
     */
    public PermCtrlTypeReq(Set<String> sysTreeFilterSet, Set<String> enableSet, Set<String> bizObjIdSet, Set<String> excludeBizObjIdSet, Set<String> numberSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
        this.enableSet = enableSet;
        this.bizObjIdSet = bizObjIdSet;
        this.excludeBizObjIdSet = excludeBizObjIdSet;
        this.numberSet = numberSet;
    }

    public Set<String> getSysTreeFilterSet() {
        return sysTreeFilterSet;
    }

    public void setSysTreeFilterSet(Set<String> sysTreeFilterSet) {
        this.sysTreeFilterSet = sysTreeFilterSet;
    }

    public Set<String> getEnableSet() {
        return enableSet;
    }

    public void setEnableSet(Set<String> enableSet) {
        this.enableSet = enableSet;
    }

    public Set<String> getBizObjIdSet() {
        return bizObjIdSet;
    }

    public void setBizObjIdSet(Set<String> bizObjIdSet) {
        this.bizObjIdSet = bizObjIdSet;
    }

    public Set<String> getExcludeBizObjIdSet() {
        return excludeBizObjIdSet;
    }

    public void setExcludeBizObjIdSet(Set<String> excludeBizObjIdSet) {
        this.excludeBizObjIdSet = excludeBizObjIdSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }
}
