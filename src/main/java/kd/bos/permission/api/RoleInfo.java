/*
 * A common role (perm_role) as the role caches hand it out.
 */
package kd.bos.permission.api;

import java.io.Serializable;

public class RoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Held as a String, the same form PermissionServiceImpl uses when comparing common-role ids.
     */
    private String id;
    private String number;
    /**
     * A plain String, unlike the locale-aware name of BizRoleInfo; null until setName is called.
     */
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
}
