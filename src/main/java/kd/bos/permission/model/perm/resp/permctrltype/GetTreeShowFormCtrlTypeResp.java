/*
 * The control types shown in a dimension tree; null means no restriction.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

public class GetTreeShowFormCtrlTypeResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> dimTypeSet;

    /**
     * Leaves dimTypeSet null, which by the rule above means no restriction on the control types
     * shown.
     */
    public GetTreeShowFormCtrlTypeResp() {
    }

    /**
     * Keeps the caller's set itself, without a copy.
     */
    public GetTreeShowFormCtrlTypeResp(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }
}
