/* Stand-in for the host platform's cache availability policy; the one redis-server needs none. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean readFromReplica, boolean writeThrough) {
    }
}
