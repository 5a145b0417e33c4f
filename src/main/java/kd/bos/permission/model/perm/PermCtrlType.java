/*
 * A permission control type (dimension, perm_ctrltype): id, number, name and the entity of its
 * dimension objects (bizobjectid, e.g. bos_org).
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

public class PermCtrlType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String bizobjectid;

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

    public String getBizobjectid() {
        return bizobjectid;
    }

    public void setBizobjectid(String bizobjectid) {
        this.bizobjectid = bizobjectid;
    }
}
