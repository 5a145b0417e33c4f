/*
 * A FieldControlRule bound to one dimension object (main org), with whether it reaches the
 * subordinate orgs and, if so, their ids.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldControlRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; callers reading getFieldControlRule().getCanNotReadFields() need it present.
     */
    private FieldControlRule fieldControlRule;
    private String dimType;
    /**
     * The dimension object the rule is bound to; Example prints it next to the rule's unreadable
     * fields.
     */
    private Long mainOrgId;
    /**
     * Read through getIncludeSubOrg rather than an is-getter; false by default.
     */
    private boolean includeSubOrg;
    /**
     * Starts empty and mutable; the getter hands out the live list and the setter stores the given
     * one as is, so callers can add ids directly.
     */
    private List<Long> subOrgId = new ArrayList<>(0);

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(List<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }
}
