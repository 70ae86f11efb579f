package kd.bos.kdtx.common.util;

import kd.bos.kdtx.common.exception.ExceptionLogger;

/**
 * Checks that log what failed before they throw.
 */
public class AssertUtils {

    public static void assertTrueAndLog(boolean condition, String logMessage, RuntimeException error) {
        // Logs before throwing, so the message is kept even if the caller catches the error.
        if (!condition) {
            ExceptionLogger.error(AssertUtils.class, logMessage);
            throw error;
        }
    }
}
