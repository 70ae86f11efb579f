/*
 * Stand-in for the host platform's service registry. A provider config is a JSON object with
 * "interfaceName", "implClassName" and "appId"; the registry creates the implementation and keeps
 * it by service name and app id, and a lookup gives a caller that instance, which is the RPC's part.
 * Consumer configs are kept by name.
 */
package kd.bos.service.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ServiceRegister {
    private static final Map<String, Object> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();

    public static void registerService(String name, String config) {
        try {
            Map<?, ?> map = new ObjectMapper().readValue(config, Map.class);
            Object provider = Class.forName((String) map.get("implClassName")).getDeclaredConstructor().newInstance();
            PROVIDERS.put(name + "@" + map.get("appId"), provider);
        } catch (Exception e) {
            throw new IllegalArgumentException("can not register service " + name + ": " + e.getMessage(), e);
        }
    }

    public static void registerConsumer(String name, String config) {
        CONSUMERS.put(name, config);
    }

    /** The provider registered under the name for the app, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String name, String appId) {
        return (T) PROVIDERS.get(name + "@" + appId);
    }

    public static String getConsumerConfig(String name) {
        return CONSUMERS.get(name);
    }
}
