/*
 * Sections of a common role that a role listing (GetComRoleListReq.queryRangeSet) can ask for.
 */
package kd.bos.permission.enums;

public enum ComRoleContentEnum {
    /** the role's own fields */
    BASE("base"),
    /** function permissions */
    FUNC("func"),
    /** field permissions */
    FIELD("field"),
    /** data permissions (data rules on items and on properties) */
    NEWDR("newdr"),
    /** admin groups */
    ADMINGROUP("admingroup");

    private final String type;

    ComRoleContentEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
