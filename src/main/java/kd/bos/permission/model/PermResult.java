/*
 * Success or failure of a permission operation: code 0 is success (ok), any other code a failure
 * (fail gives 1); msg says what happened; data carries an answer where there is one.
 */
package kd.bos.permission.model;

public class PermResult extends PermRes<Object> {

    private static final long serialVersionUID = 1L;

    public static final int CODE_OK = 0;
    public static final int CODE_FAIL = 1;

    public PermResult() {
    }

    public PermResult(int code, String msg, Object data) {
        super(code, msg, data);
    }

    public static PermResult ok() {
        return new PermResult(CODE_OK, null, null);
    }

    public static PermResult ok(String msg) {
        return new PermResult(CODE_OK, msg, null);
    }

    public static PermResult ok(StringBuilder msg) {
        return ok(msg == null ? null : msg.toString());
    }

    public static PermResult fail(String msg) {
        return new PermResult(CODE_FAIL, msg, null);
    }

    public static PermResult fail(StringBuilder msg) {
        return fail(msg == null ? null : msg.toString());
    }
}
