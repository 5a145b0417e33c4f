/*
 * A common role that uses a field-permission scheme (number).
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * One role paired with one scheme number; equality uses roleId and number and ignores roleNumber
 * and roleName.
 */
public class ComRoleFieldPermScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String roleNumber;
    private String roleName;
    private String number;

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

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleFieldPermScheme)) {
            return false;
        }
        ComRoleFieldPermScheme that = (ComRoleFieldPermScheme) o;
        // One role with two schemes therefore gives two distinct objects, while the same role and
        // scheme listed twice, even under different role names, collapse to one in a set; a null
        // in either field matches another null.
        return Objects.equals(roleId, that.roleId)
                && Objects.equals(number, that.number);
    }

    /**
     * Hashes roleId and number, the same fields equals compares, so neither may change while the
     * object is a hash key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(roleId, number);
    }
}
