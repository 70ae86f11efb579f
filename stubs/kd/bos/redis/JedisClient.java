/*
 * Stand-in for the host platform's Redis client, over Jedis to a real redis-server; the connection
 * opens on the first command.
 */
package kd.bos.redis;

import java.net.URI;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class JedisClient implements AutoCloseable {
    private final String url;
    private Jedis jedis;

    JedisClient(String url) {
        this.url = url;
    }

    private Jedis jedis() {
        if (jedis == null) {
            if (url == null) {
                throw new IllegalStateException("no redis url is configured");
            }
            jedis = new Jedis(URI.create(url));
        }
        return jedis;
    }

    public String get(String key) {
        return jedis().get(key);
    }

    /** SET with "NX"/"XX" and "EX"/"PX": only if absent or present, with an expiry in seconds or milliseconds. */
    public String set(String key, String value, String nxxx, String expx, int time) {
        SetParams params = "NX".equalsIgnoreCase(nxxx) ? SetParams.setParams().nx() : SetParams.setParams().xx();
        return jedis().set(key, value, "EX".equalsIgnoreCase(expx) ? params.ex(time) : params.px(time));
    }

    public String setex(String key, int seconds, String value) {
        return jedis().setex(key, seconds, value);
    }

    public Object eval(String script, int keyCount, String... params) {
        return jedis().eval(script, keyCount, params);
    }

    @Override
    public void close() {
        if (jedis != null) {
            jedis.close();
            jedis = null;
        }
    }
}
