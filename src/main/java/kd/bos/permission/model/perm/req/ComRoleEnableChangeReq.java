/*
 * Enable or disable common roles.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

public class ComRoleEnableChangeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The role id set starts as null. The getter returns the stored set itself, not a copy.
     */
    private Set<String> roleIdSet;
    /**
     * This flag is a primitive that defaults to false. A request sent without a call to setEnable
     * therefore asks for disabling.
     */
    private boolean enable;

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
