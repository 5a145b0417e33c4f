/* Stand-in for the platform (not part of the permission module): the platform's unchecked exception;
   the message is the error code's message, formatted with the arguments when it has placeholders. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(ErrorCode code, Object... args) {
        super(message(code, args));
        this.errorCode = code;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    static String message(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        String msg = code.getMessage();
        if (msg != null && args != null && args.length > 0 && msg.contains("%")) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }
}
