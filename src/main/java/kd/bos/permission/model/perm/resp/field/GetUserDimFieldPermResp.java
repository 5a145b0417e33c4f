/*
 * Field-permission rows found for a request; the set may be null when nothing was collected.
 */
package kd.bos.permission.model.perm.resp.field;

import java.io.Serializable;
import java.util.Set;
import kd.bos.permission.model.perm.UserDimFieldPerm;

public class GetUserDimFieldPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<UserDimFieldPerm> udfpSet;

    public Set<UserDimFieldPerm> getUdfpSet() {
        return udfpSet;
    }

    public void setUdfpSet(Set<UserDimFieldPerm> udfpSet) {
        this.udfpSet = udfpSet;
    }
}
