/*
 * A function permission of a common role. App number and item number are filled in after the
 * object is in its set, so equality rests on the entry, app, entity and item.
 */
package kd.bos.permission.model.perm.comrole;

import java.io.Serializable;
import java.util.Objects;

/**
 * The role number, like the app number and the item number, stays out of equality and hashing.
 */
public class ComRoleFuncPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entryId;
    private String roleNumber;
    private String appId;
    private String appNumber;
    private String entityNumber;
    private String permItemId;
    private String permItemNumber;

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComRoleFuncPerm)) {
            return false;
        }
        ComRoleFuncPerm that = (ComRoleFuncPerm) o;
        // Because roleNumber is not compared, the same entry, app, entity and item under two role
        // numbers are a single set element.
        return Objects.equals(entryId, that.entryId)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        // The hash uses the same four fields as equals. Setting the app number, the item number or
        // the role number on an element already in a HashSet keeps it findable. Setting the entry
        // id, app id, entity or item id afterwards leaves it in the wrong bucket, where contains
        // and remove miss it.
        return Objects.hash(entryId, appId, entityNumber, permItemId);
    }
}
