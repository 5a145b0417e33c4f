/*
 * A field permission of a role: the field of an entity and its control mode (see
 * EnumsFieldPermCtrlMode).
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value object whose identity is all four of its fields, so it can serve as a set element for
 * de-duplicating field rules.
 */
public class FieldPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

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
        if (!(o instanceof FieldPerm)) {
            return false;
        }
        FieldPerm that = (FieldPerm) o;
        // The control mode is part of the identity. The same app, entity and field with two
        // different modes are two distinct set elements, so a set can hold both rather than one
        // replacing the other.
        return Objects.equals(appId, that.appId)
                && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(fieldName, that.fieldName)
                && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // The hash covers the same four fields as equals. A setter called on an element already
        // inside a hash-based collection moves its hash and makes it unfindable there.
        return Objects.hash(appId, entityNumber, fieldName, controlMode);
    }
}
