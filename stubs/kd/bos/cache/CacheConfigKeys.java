/* Stand-in for the host platform's cache settings: the name of the setting that holds a Redis URL. */
package kd.bos.cache;

public class CacheConfigKeys {
    private static final String SESSIONLESS = "redis.serversForSessionless";

    public static String getSessionlessConfigKey(String region) {
        return region == null ? SESSIONLESS : SESSIONLESS + "." + region;
    }
}
