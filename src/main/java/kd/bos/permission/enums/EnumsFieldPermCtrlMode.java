/*
 * Control mode of a field-permission row (t_perm_fieldpermdetail.fcontrolmode).
 */
package kd.bos.permission.enums;

public enum EnumsFieldPermCtrlMode {
    /** the field can't be read */
    FORBID_VIEW("10"),
    /** the field can't be written */
    FORBID_EDIT("20");

    private final String type;

    EnumsFieldPermCtrlMode(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
