/*
 * What the permission check needs of one record: its primary key, number or bill number, and the
 * values of its main and assistant dimension (org) fields.
 */
package kd.bos.permission.model;

import java.io.Serializable;

public class CheckDimObjParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object id;
    private String number;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(Long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }
}
