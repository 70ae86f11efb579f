/* Stand-in for the host platform's names of resource balanced pools. */
package kd.bos.resource.balancer.allocator.threadpool;

public enum KDThreadPoolEnum {
    KDTX_COMMIT("kdtx-commit"),
    KDTX_TASK("kdtx-task");

    private final String resourceName;

    KDThreadPoolEnum(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }
}
