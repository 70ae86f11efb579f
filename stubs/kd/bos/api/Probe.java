/* Stand-in for the host platform's call probe: counts outgoing calls per kind. */
package kd.bos.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Probe {
    private static final Map<String, AtomicLong> TOUCHES = new ConcurrentHashMap<>();

    public static void touch(String kind) {
        TOUCHES.computeIfAbsent(kind, k -> new AtomicLong()).incrementAndGet();
    }
}
