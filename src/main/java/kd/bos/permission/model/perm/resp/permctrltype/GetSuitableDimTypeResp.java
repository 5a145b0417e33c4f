/*
 * A normalised dimension type: {control-type number, dimension entity, control-type id, control-
 * type name}.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;

public class GetSuitableDimTypeResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Four positions in the order listed above. The constructor, getter and setter all share the
     * one array without copying it, so writing into the returned array changes this response.
     */
    private String[] suitableDimType;

    public GetSuitableDimTypeResp() {
    }

    public GetSuitableDimTypeResp(String[] suitableDimType) {
        this.suitableDimType = suitableDimType;
    }

    public String[] getSuitableDimType() {
        return suitableDimType;
    }

    public void setSuitableDimType(String[] suitableDimType) {
        this.suitableDimType = suitableDimType;
    }
}
