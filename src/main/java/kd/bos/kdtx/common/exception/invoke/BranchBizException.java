package kd.bos.kdtx.common.exception.invoke;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reads the business error a participant raised out of the exception of a branch call.
 */
public class BranchBizException {

    /**
     * The stack of the deepest cause, which is the participant's own error.
     */
    public static String extractBizExceptionStack(Exception e) {
        Throwable cause = e;
        // Stops at a cause that refers to itself, so such a link can't keep the walk going.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringWriter stack = new StringWriter();
        cause.printStackTrace(new PrintWriter(stack));
        return stack.toString();
    }
}
