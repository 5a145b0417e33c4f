/* Stand-in for the platform (not part of the permission module): kinds of runtime metadata rows in
   t_meta_entity (column ftype). */
package kd.bos.entity;

public enum RuntimeMetaType {
    PermissionControlType(1);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
