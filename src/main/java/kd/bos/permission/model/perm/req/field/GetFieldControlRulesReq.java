/*
 * A user's field-control rules on an entity of an app, for one dimension object; anyAppIdCheckPerm
 * lets rules of any app count.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;

/**
 * userId and dimId are boxed Longs that start null, while anyAppIdCheckPerm is a primitive that
 * starts false, so the flag is off unless set.
 */
public class GetFieldControlRulesReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String appId;
    private String entNum;
    private Long dimId;
    private boolean anyAppIdCheckPerm;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * The is-prefix lets JavaBeans introspection find this flag as the property anyAppIdCheckPerm.
     */
    public boolean isAnyAppIdCheckPerm() {
        return anyAppIdCheckPerm;
    }

    public void setAnyAppIdCheckPerm(boolean anyAppIdCheckPerm) {
        this.anyAppIdCheckPerm = anyAppIdCheckPerm;
    }
}
