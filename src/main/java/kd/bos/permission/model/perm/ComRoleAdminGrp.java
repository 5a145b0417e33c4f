/*
 * An admin group assigned to a common role, and whether the assignment may be modified.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * Equality rests on entryId, roleId and adminGroupId together; roleNumber, adminGroupNumber and
 * modifiable are ignored.
 */
public class ComRoleAdminGrp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entryId;
    private String roleId;
    private String roleNumber;
    private String adminGroupId;
    private String adminGroupNumber;
    /**
     * A primitive, so it defaults to false until setModifiable is called.
     */
    private boolean modifiable;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(String adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getAdminGroupNumber() {
        return adminGroupNumber;
    }

    public void setAdminGroupNumber(String adminGroupNumber) {
        this.adminGroupNumber = adminGroupNumber;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleAdminGrp)) {
            return false;
        }
        ComRoleAdminGrp that = (ComRoleAdminGrp) o;
        // For example, two entries with the same entryId, roleId and adminGroupId but modifiable
        // true and false are equal, so adding the second to a HashSet returns false and the set
        // keeps the first object's flag.
        return Objects.equals(entryId, that.entryId)
                && Objects.equals(roleId, that.roleId)
                && Objects.equals(adminGroupId, that.adminGroupId);
    }

    /**
     * Hashes the same three fields that equals compares, so changing any of them on an object
     * already in a HashSet strands it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entryId, roleId, adminGroupId);
    }
}
