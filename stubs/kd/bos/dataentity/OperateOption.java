/* Stand-in for the platform (not part of the permission module): options of an entity operation (none are read). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
