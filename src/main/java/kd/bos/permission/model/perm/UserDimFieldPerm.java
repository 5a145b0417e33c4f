/*
 * One field-permission row: a user, a field of an entity in an app, its control mode, and the
 * dimension object it holds on.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value object whose equality covers all eight fields, so a set of rows removes only exact
 * duplicates.
 */
public class UserDimFieldPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String appId;
    private String entityNumber;
    private String dimType;
    private Long dimId;
    /**
     * This is a Boolean, not a boolean, so it has three states. Null, TRUE and FALSE are all
     * distinct under equals.
     */
    private Boolean includeSub;
    private String fieldName;
    private String controlMode;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserDimFieldPerm)) {
            return false;
        }
        UserDimFieldPerm that = (UserDimFieldPerm) o;
        // Every field is compared, including includeSub. For example, two rows that differ only in
        // having includeSub null versus FALSE are not equal and both stay in a HashSet. The dimId
        // and userId values are boxed Longs, compared by value through Objects.equals.
        return Objects.equals(userId, that.userId)
                && Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(dimType, that.dimType)
                && Objects.equals(dimId, that.dimId)
                && Objects.equals(includeSub, that.includeSub)
                && Objects.equals(fieldName, that.fieldName)
                && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // The hash is built from all eight fields, matching equals. Changing any of them on a row
        // already inside a hash-based collection strands it in the old bucket.
        return Objects.hash(userId, appId, entityNumber, dimType, dimId, includeSub, fieldName, controlMode);
    }
}
