package kd.bos.kdtx.common.util;

/**
 * Facts about the app this node runs.
 */
public class AppUtils {

    /**
     * Whether this node is the distributed transaction server, from the setting kdtx.server.
     */
    public static boolean isTCCServer() {
        // Boolean.getBoolean reads a JVM system property, and is false when it is unset or not
        // "true".
        return Boolean.getBoolean("kdtx.server");
    }
}
