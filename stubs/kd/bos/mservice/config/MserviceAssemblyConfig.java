/* Stand-in for the host platform's micro-service settings: the RPC type from mservice.rpc.type. */
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {
    public static String getMserviceRpcType() {
        return System.getProperty("mservice.rpc.type", "dubbo");
    }
}
