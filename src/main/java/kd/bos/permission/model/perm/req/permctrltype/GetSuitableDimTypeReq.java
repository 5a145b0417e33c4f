/*
 * A dimension type to normalise (extIdentity), and whether several dimensions are in use.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;

/**
 * The flag is a primitive, so it is never null, only false until set; extIdentity starts null.
 */
public class GetSuitableDimTypeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extIdentity;
    private boolean multiDim;

    public GetSuitableDimTypeReq() {
    }

    /**
     * Fills both fields in one step, in field order, the same as calling the two setters.
     */
    public GetSuitableDimTypeReq(String extIdentity, boolean multiDim) {
        this.extIdentity = extIdentity;
        this.multiDim = multiDim;
    }

    public String getExtIdentity() {
        return extIdentity;
    }

    public void setExtIdentity(String extIdentity) {
        this.extIdentity = extIdentity;
    }

    public boolean isMultiDim() {
        return multiDim;
    }

    public void setMultiDim(boolean multiDim) {
        this.multiDim = multiDim;
    }
}
