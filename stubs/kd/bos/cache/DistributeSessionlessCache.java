/*
 * Stand-in for the host platform's distributed cache, over Jedis to the redis-server that the
 * region's sessionless setting (or the default one) names; keys are kept under "region:".
 */
package kd.bos.cache;

import java.net.URI;

import redis.clients.jedis.Jedis;

public class DistributeSessionlessCache {
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private Jedis connect() {
        String url = System.getProperty(CacheConfigKeys.getSessionlessConfigKey(region),
                System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null)));
        return new Jedis(URI.create(url));
    }

    public String get(String key) {
        try (Jedis jedis = connect()) {
            return jedis.get(region + ":" + key);
        }
    }

    public void put(String key, String value) {
        try (Jedis jedis = connect()) {
            jedis.set(region + ":" + key, value);
        }
    }

    public long inc(String key) {
        try (Jedis jedis = connect()) {
            return jedis.incr(region + ":" + key);
        }
    }

    public void expireAfter(String key, int seconds) {
        try (Jedis jedis = connect()) {
            jedis.expire(region + ":" + key, seconds);
        }
    }
}
