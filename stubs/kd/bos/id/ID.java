/* Stand-in for the host platform's id service: unique, increasing 19-digit long ids. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final long EPOCH = 946684800000L;
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId() {
        long candidate = (System.currentTimeMillis() - EPOCH) << 22;
        return LAST.updateAndGet(last -> Math.max(last + 1, candidate));
    }
}
