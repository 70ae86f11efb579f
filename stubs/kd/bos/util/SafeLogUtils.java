/* Stand-in for the host platform's safe logging helper. */
package kd.bos.util;

import kd.bos.logging.LogFactory;

public class SafeLogUtils {
    public static void error(Class<?> clazz, String message, Throwable e) {
        LogFactory.getLog(clazz).error(message, e);
    }
}
