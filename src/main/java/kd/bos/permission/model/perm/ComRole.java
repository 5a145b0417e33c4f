/*
 * A common role (perm_role) with the sections of its permissions that were asked for; a section
 * not asked for stays null.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * Identity is the id alone: equals and hashCode ignore every other field, including the permission
 * sets, so a HashSet of roles keeps one role per id even when two copies carry different sections.
 */
public class ComRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String number;
    private String name;
    private String bizDomainId;
    /**
     * Date is mutable and the setters store the given object itself, so changing that Date
     * afterwards also changes this role's createTime or modifyTime.
     */
    private Date createTime;
    private String creatorId;
    private Date modifyTime;
    private String modifierId;
    private String status;
    /**
     * A primitive, so a role built without a call to setEnable reads as disabled (false).
     */
    private boolean enable;
    private String groupId;
    /**
     * Boxed, unlike enable, so it stays null when never set; unboxing it directly, as in an if
     * test on getSystem(), throws a NullPointerException on null.
     */
    private Boolean system;
    private String remark;
    private String dimTypeId;
    private String createAdminGrp;
    private String useScope;
    /**
     * Each section set starts as null and stays null until its setter is called, so these getters
     * may return null and callers must check before iterating.
     */
    private Set<PermItem> funcPermSet;
    private Set<FieldPerm> fieldPermSet;
    private Set<NewDrPerm> newDrPermSet;
    private Set<NewDrPrPerm> newDrPrPermSet;
    private Set<ComRoleAdminGrp> comRoleAdminGrpSet;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizDomainId() {
        return bizDomainId;
    }

    public void setBizDomainId(String bizDomainId) {
        this.bizDomainId = bizDomainId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Takes a primitive, so passing a null Boolean here throws a NullPointerException at unboxing,
     * whereas setSystem accepts null.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Boolean getSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public String getCreateAdminGrp() {
        return createAdminGrp;
    }

    public void setCreateAdminGrp(String createAdminGrp) {
        this.createAdminGrp = createAdminGrp;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    /**
     * Stores the caller's set itself rather than a copy, so later changes to that set show through
     * this role; the other section setters behave the same way.
     */
    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }

    public Set<ComRoleAdminGrp> getComRoleAdminGrpSet() {
        return comRoleAdminGrpSet;
    }

    public void setComRoleAdminGrpSet(Set<ComRoleAdminGrp> comRoleAdminGrpSet) {
        this.comRoleAdminGrpSet = comRoleAdminGrpSet;
    }

    /**
     * Compares only id; a null id equals another null id, so roles not yet given an id all count
     * as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRole)) {
            return false;
        }
        ComRole that = (ComRole) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes only id to match equals, so setting a new id on a role already in a hash-based
     * collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
