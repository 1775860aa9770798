/*
 * Loads per-sp time-period strategies from a synced JSON file into a map of TimePeriodStrategyBO.
 * The file is read only when its ".done" marker has a newer modification time than at the last
 * load. The static block loads once during class initialisation and starts the thread, which waits
 * 60 seconds before each check because the first load is already done. fastjson binds each sp
 * entry to the bean through the TypeReference, and the new map replaces the old one as a whole.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.TimePeriodStrategyBO;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 时间段策略配置同步：<sync_file_path>/time_period_strategy/time_period_strategy 为
 * {"spId": {"id", "beginTime", "endTime", "strategy"}}，其 ".done" 标记更新后重新加载，每60秒检查。
 */
public class TimePeriodStrategyConfigSync extends Thread {

    private final Logger logger = LoggerFactory.getLogger(TimePeriodStrategyConfigSync.class);

    private static final TimePeriodStrategyConfigSync instance = new TimePeriodStrategyConfigSync();

    static {
        instance.process();
        instance.start();
    }

    private final String basePath = SystemMessage.getString("sync_file_path") + File.separator + "time_period_strategy" + File.separator;
    private final String strategyFile = basePath + "time_period_strategy";
    private final String strategyDone = basePath + "time_period_strategy.done";
    private long strategyLastModify = 0L;

    private Map<String, TimePeriodStrategyBO> strategyMap = new HashMap<>();

    public static TimePeriodStrategyConfigSync getInstance() {
        return instance;
    }

    /**
     * 没有配置时返回null
     */
    public TimePeriodStrategyBO getTimePeriodStrategyConfigSync(String spId) {
        // Reads the current map without locking; only process replaces it.
        return strategyMap.get(spId);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                logger.error("TimePeriodStrategyConfigSync sleep error", e);
            }
            process();
        }
    }

    public synchronized void process() {
        try {
            File doneFile = new File(strategyDone);
            if (doneFile.exists() && doneFile.lastModified() > strategyLastModify) {
                // The time is recorded before reading. A read or parse error leaves the old map
                // and skips this marker time, so the file is retried only after the marker is
                // touched again.
                strategyLastModify = doneFile.lastModified();
                String json = new String(Files.readAllBytes(Paths.get(strategyFile)), StandardCharsets.UTF_8);
                Map<String, TimePeriodStrategyBO> tempMap = JSONObject.parseObject(json,
                        new TypeReference<Map<String, TimePeriodStrategyBO>>() {});
                // A null parse result keeps the previous strategies.
                if (tempMap != null) {
                    strategyMap = tempMap;
                }
                logger.info("TimePeriodStrategyConfigSync read file success, size: {}", strategyMap.size());
            }
        } catch (Exception e) {
            logger.error("TimePeriodStrategyConfigSync process error", e);
        }
    }
}
