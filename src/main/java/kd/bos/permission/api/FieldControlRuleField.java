/*
 * A field named by a field-control rule.
 */
package kd.bos.permission.api;

import java.io.Serializable;

public class FieldControlRuleField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field key, null until setField is called; the class adds no check, default or equality
     * of its own.
     */
    private String field;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
