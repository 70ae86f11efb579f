/* Stand-in for the host platform's exception: an error code with its message arguments and cause. */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    public KDException(BosErrorCode errorCode, Object... args) {
        super(MessageFormat.format(errorCode.getMessage(), args),
                args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
    }
}
