/* Stand-in for the platform (not part of the permission module): one error of an entity operation. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String errorCode;
    private final String errorLevel;
    private final String message;

    public OperateErrorInfo(String errorCode, String errorLevel, String message) {
        this.errorCode = errorCode;
        this.errorLevel = errorLevel;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public String getMessage() {
        return message;
    }
}
