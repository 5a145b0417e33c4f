/*
 * The dimension whose tree is shown.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;

public class GetTreeShowFormCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimension;

    /**
     * Leaves dimension null; the one-argument constructor below sets it in one step, the same as
     * calling setDimension afterwards.
     */
    public GetTreeShowFormCtrlTypeReq() {
    }

    public GetTreeShowFormCtrlTypeReq(String dimension) {
        this.dimension = dimension;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
