/*
 * Stand-in for the host platform's thread life cycle: each run starts with a fresh request context,
 * and ending it leaves none bound to the thread.
 */
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {
    public static void start() {
        RequestContext.remove();
    }

    public static void end() {
        RequestContext.remove();
    }

    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            start();
            try {
                runnable.run();
            } finally {
                end();
            }
        };
    }
}
