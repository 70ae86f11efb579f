package kd.bos.kdtx.common.exception;

import kd.bos.logging.LogFactory;

/**
 * Logs under the given class; "{}" in the message takes the arguments in order, and a trailing
 * exception is logged with its stack.
 */
public class ExceptionLogger {

    /**
     * The logger is looked up from LogFactory on every call; the class only picks the logger's
     * name.
     */
    public static void info(Class<?> clazz, String message, Object... args) {
        LogFactory.getLog(clazz).info(message, args);
    }

    public static void warn(Class<?> clazz, String message, Object... args) {
        LogFactory.getLog(clazz).warn(message, args);
    }

    public static void error(Class<?> clazz, String message, Object... args) {
        LogFactory.getLog(clazz).error(message, args);
    }
}
