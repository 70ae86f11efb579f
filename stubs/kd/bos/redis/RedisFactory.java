/* Stand-in for the host platform's Redis access: a client for the redis-server at the given URL. */
package kd.bos.redis;

public class RedisFactory {
    public static JedisClient getJedisClient(String url) {
        return new JedisClient(url);
    }
}
