/* Stand-in for the host platform's resource balanced thread pool. */
package kd.bos.resource.balancer.allocator.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KDThreadPoolExecutor extends ThreadPoolExecutor {
    public KDThreadPoolExecutor(String name, int core, int max) {
        super(core, Math.max(core, max), 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new NamedFactory(name));
        allowCoreThreadTimeOut(true);
    }

    private static class NamedFactory implements java.util.concurrent.ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        NamedFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
