/*
 * Wraps one process-wide JedisPool with one-command helpers. Each helper borrows a connection in
 * try-with-resources, so the connection goes back even when the command throws, and the exception
 * still reaches the caller.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.util.SystemMessage;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * One Redis pool for the process, set up from redis_host, redis_port and redis_password. Every
 * call borrows a connection and gives it back; the pool resets the database index on return.
 */
public class JedisUtil {

    private static final JedisPool pool;

    static {
        // Limits default to 200 connections, 20 idle and a 5000 ms timeout. A blank redis_password
        // becomes null.
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(SystemMessage.getInteger("redis_maxTotal", 200));
        config.setMaxIdle(SystemMessage.getInteger("redis_maxIdle", 20));
        String password = SystemMessage.getString("redis_password", null);
        pool = new JedisPool(config, SystemMessage.getString("redis_host", "127.0.0.1"),
                SystemMessage.getInteger("redis_port", 6379), SystemMessage.getInteger("redis_timeout", 5000), password);
    }

    /**
     * The caller owns this connection and must close it to return it, as the helpers below do.
     */
    public static Jedis getJedis() {
        return pool.getResource();
    }

    public static String get(String key) {
        try (Jedis jedis = getJedis()) {
            return jedis.get(key);
        }
    }

    public static String get(int db, String key) {
        try (Jedis jedis = getJedis()) {
            // select switches only this borrowed connection, not the ones held by other callers.
            jedis.select(db);
            return jedis.get(key);
        }
    }

    public static Long lpush(String key, String... values) {
        try (Jedis jedis = getJedis()) {
            return jedis.lpush(key, values);
        }
    }

    public static Long lpush(int db, String key, String... values) {
        try (Jedis jedis = getJedis()) {
            jedis.select(db);
            return jedis.lpush(key, values);
        }
    }

    public static Long incrBy(String key, long value) {
        try (Jedis jedis = getJedis()) {
            // Returns the value after the increment. A missing key counts from 0, so the first
            // call returns value itself.
            return jedis.incrBy(key, value);
        }
    }

    public static Long expire(String key, int seconds) {
        try (Jedis jedis = getJedis()) {
            return jedis.expire(key, seconds);
        }
    }

    public static Long hdel(String key, String field) {
        try (Jedis jedis = getJedis()) {
            return jedis.hdel(key, field);
        }
    }
}
