/*
 * Stand-in for the host platform's instance information, read from system properties: appSplit,
 * appIds (comma separated), clusterName and debug.
 */
package kd.bos.instance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Instance {
    private static final List<String> APP_IDS = new ArrayList<>();

    static {
        String ids = System.getProperty("appIds", "");
        if (!ids.isEmpty()) {
            APP_IDS.addAll(Arrays.asList(ids.split(",")));
        }
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static synchronized String[] getAppIds() {
        return APP_IDS.toArray(new String[0]);
    }

    public static synchronized void addAppIds(String... appIds) {
        APP_IDS.addAll(Arrays.asList(appIds));
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }

    public static boolean isDebugInstance() {
        return Boolean.getBoolean("debug");
    }
}
