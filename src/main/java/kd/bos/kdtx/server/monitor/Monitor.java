/*
 * Static warn hook that receives a single message string.
 */
package kd.bos.kdtx.server.monitor;

public class Monitor {

    public static void warn(final String message) {
    }
}
