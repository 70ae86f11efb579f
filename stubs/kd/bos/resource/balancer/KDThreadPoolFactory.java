/* Stand-in for the host platform's resource balanced thread pools: one pool per resource name. */
package kd.bos.resource.balancer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;

public class KDThreadPoolFactory {
    private static final Map<String, KDThreadPoolExecutor> POOLS = new ConcurrentHashMap<>();

    public static KDThreadPoolExecutor getOrCreate(String resourceName, int core, int max) {
        return POOLS.computeIfAbsent(resourceName, name -> new KDThreadPoolExecutor(name, core, max));
    }
}
