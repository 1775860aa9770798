/*
 * Counts submitted parts per SP per epoch second in memory, and reports each SP's peak to Redis
 * from one background thread. Request threads only add to the current second's counter. The thread
 * started by getInstance drains the seconds already past, keeps the largest count and writes it.
 * The nested concurrent maps are the only shared state, so adding and draining can run at the same
 * time.
 */
package cn.com.talrolor.sms.util;

import cn.com.talrolor.util.Const;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

/**
 * http提交速度统计: each submission adds its parts to its SP's count of the current second; every
 * CACHE_15_SEC seconds the thread takes the finished seconds, finds each SP's highest count (parts
 * per second) and stores it in Redis as rq_<spId>.
 */
public class HttpSpeedContainerUtil extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(HttpSpeedContainerUtil.class);

    private static HttpSpeedContainerUtil instance;

    // spId -> (秒 -> 条数)
    private final Map<String, Map<Long, AtomicLong>> container = new ConcurrentHashMap<String, Map<Long, AtomicLong>>();

    /**
     * The first call starts the thread.
     */
    public static synchronized HttpSpeedContainerUtil getInstance() {
        // The lock makes the null check and start happen once, so only one summary thread runs. As
        // a daemon it does not keep the JVM alive.
        if (instance == null) {
            instance = new HttpSpeedContainerUtil();
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public void httpRequestSpeedSummary(String spId, int allnumber) {
        long second = System.currentTimeMillis() / 1000;
        // computeIfAbsent on the concurrent maps gives concurrent callers for the same SP and
        // second one shared AtomicLong, so no addition is lost.
        Map<Long, AtomicLong> seconds = container.computeIfAbsent(spId, k -> new ConcurrentHashMap<Long, AtomicLong>());
        seconds.computeIfAbsent(second, k -> new AtomicLong()).addAndGet(allnumber);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // An interrupt is only logged. The loop still runs summary and sleeps again, so
                // the thread never ends.
                Thread.sleep(Const.CACHE_15_SEC * 1000L);
            } catch (InterruptedException e) {
                logger.error("HttpSpeedContainerUtil sleep error", e);
            }
            summary();
        }
    }

    private void summary() {
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, Map<Long, AtomicLong>> entry : container.entrySet()) {
            long max = 0;
            Iterator<Map.Entry<Long, AtomicLong>> it = entry.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, AtomicLong> second = it.next();
                // 当前秒仍在累加, 留到下次
                if (second.getKey() < now) {
                    // For seconds {100:5, 101:8, 102:3} at now=102, max becomes 8, seconds 100 and
                    // 101 are removed, and 102 waits for the next pass.
                    max = Math.max(max, second.getValue().get());
                    it.remove();
                }
            }
            // An SP with no finished seconds writes nothing, so Redis keeps its earlier value.
            if (max > 0) {
                try (Jedis jedis = JedisUtil.getJedis()) {
                    jedis.set(Const.HTTP_REQUEST_KEY_PREFIX + entry.getKey(), String.valueOf(max));
                    logger.info("spId:" + entry.getKey() + ",http max speed:" + max);
                } catch (Exception e) {
                    logger.error("HttpSpeedContainerUtil summary error: " + e.getMessage(), e);
                }
            }
        }
    }
}
