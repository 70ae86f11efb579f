/* Stand-in for the host platform's trace ids: the current request's, or a new random one. */
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }

    public static String createTraceIdString() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong());
    }
}
