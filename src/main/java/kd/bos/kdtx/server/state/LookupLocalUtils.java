/*
 * Decides once, when the class loads, whether local service lookup is on. It is always on for a
 * debug instance. Otherwise the dubbo.service.lookup.local property decides, and when that
 * property is unset, lookup is on only if the JVM was started with a jdwp debug agent.
 * isLookUplocal uses this flag only for the dubbo RPC type and returns true for any other type.
 */
package kd.bos.kdtx.server.state;

import java.lang.management.ManagementFactory;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.util.SafeLogUtils;

public class LookupLocalUtils {

    private static boolean canLookUpLocal = false;

    static {
        if (Instance.isDebugInstance()) {
            canLookUpLocal = true;
        } else {
            try {
                String str = System.getProperty("dubbo.service.lookup.local");
                if (str == null) {
                    List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();

                    // 以调试代理启动时视为调试环境
                    for (String arg : args) {
                        if (arg.startsWith("-agentlib:jdwp")) {
                            canLookUpLocal = true;
                            break;
                        }
                    }
                } else {
                    canLookUpLocal = Boolean.parseBoolean(str);
                }
            } catch (Exception | Error e) {
                // Any exception or error during the check is logged, and the flag stays false.
                SafeLogUtils.error(LookupLocalUtils.class, "init error", e);
            }
        }


    }


    public static boolean isLookUplocal() {
        if ("dubbo".equals(MserviceAssemblyConfig.getMserviceRpcType())) {
            return canLookUpLocal;
        }
        return true;
    }
}
