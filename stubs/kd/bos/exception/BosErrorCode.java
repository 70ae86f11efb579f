/* Stand-in for the host platform's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final BosErrorCode bOSNotImplemented = new BosErrorCode("bOSNotImplemented", "not implemented: {0}");

    private final String code;
    private final String message;

    public BosErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
