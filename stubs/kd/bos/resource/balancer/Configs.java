/* Stand-in for the host platform's resource balancer settings. */
package kd.bos.resource.balancer;

public class Configs {
    public static boolean isKdtxResourceBalanceEnable() {
        return Boolean.getBoolean("kdtx.resource.balance.enable");
    }
}
