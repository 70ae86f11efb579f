/* Stand-in for the host platform's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final BosErrorCode bOSNotImplemented = new BosErrorCode("bOSNotImplemented: not implemented: {0}");

    private final String message;

    public BosErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
