/* Stand-in for the host platform's monitoring counter: counts per label value. */
package kd.bos.monitor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class KDCounter {
    private final Map<String, Child> children = new ConcurrentHashMap<>();

    public static KDCounter build(String name, String help, String labelName) {
        return new KDCounter();
    }

    public Child labels(String value) {
        return children.computeIfAbsent(value, v -> new Child());
    }

    public static class Child {
        private final AtomicLong count = new AtomicLong();

        public void inc() {
            count.incrementAndGet();
        }
    }
}
