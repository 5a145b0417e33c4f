/*
 * One user of a password reset; the user service reports back whether it succeeded and why not.
 */
package kd.bos.permission.model;

import java.io.Serializable;

public class UserParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private boolean success;
    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
