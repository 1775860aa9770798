/*
 * Keeps an in-memory map of send rules in step with a JSON file on disk. It reloads the map only
 * when a companion ".done" marker file has a newer modification time. getInstance creates the
 * instance, loads once on the calling thread so the map is filled before the caller gets it, then
 * starts the thread, whose run loop checks again every 60 seconds. The map is a ConcurrentHashMap
 * handed out by getSendRuleMap and updated in place, never replaced, so a reference a caller keeps
 * sees later reloads.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送规则配置同步处理
 */
public class SendRuleConfigSyncHandler extends Thread{

    private final Logger logger = LoggerFactory.getLogger(SendRuleConfigSyncHandler.class);

    /**
     * 内存中的发送规则集合
     */
    private final Map<String,String> SEND_RULE_MAP = new ConcurrentHashMap<>();

    private static SendRuleConfigSyncHandler instance = null;
    /**
     * Built once from the sync_file_path setting: with it set to /data/sync, rules are read from
     * /data/sync/send_rule/send_rule and the marker is /data/sync/send_rule/send_rule.done.
     */
    private final String sendRuleBasePath = SystemMessage.getString("sync_file_path") + File.separator + "send_rule" + File.separator;
    private final String sendRuleFile = sendRuleBasePath + "send_rule";
    private final String sendRuleDone = sendRuleBasePath + "send_rule.done";
    /**
     * Marker time that was last acted on; starting at 0 makes any existing marker trigger the
     * first load. readFIle catches its own errors, so this is advanced even when a read fails, and
     * that marker time is not tried again.
     */
    private long sendRuleLastModify = 0L;

    private SendRuleConfigSyncHandler(){

    }

    public static SendRuleConfigSyncHandler getInstance(){

        if (instance == null) {
            instance = new SendRuleConfigSyncHandler();
            instance.process();
            instance.start();
        }

        return instance;
    }

    @Override
    public void run() {
        logger.info("SendRuleConfigSyncHandler start");
        // Repeats the load getInstance already did; since the marker time is already recorded, it
        // only reloads if the marker changed in between.
        process();

        while(true) {
            try {
                //60秒
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                logger.error("SendRuleConfigSyncHandler sleep error", e);
            }
            process();
        }
    }

    public Map<String,String> getSendRuleMap(){
        return SEND_RULE_MAP;
    }

    private void process() {

        try {
            File done_file = new File(sendRuleDone);
            if (done_file.exists()) {
                long doneLastModify = done_file.lastModified();
                // Strictly newer only: rewriting the rule file without touching the marker changes
                // nothing in memory.
                if (doneLastModify > sendRuleLastModify) {
                    readFIle();
                    sendRuleLastModify = doneLastModify;
                }
            }
        } catch (Exception e) {
            logger.error("SendRuleConfigSyncHandler process error", e);
        }
    }

    /**
     * 读取发送规则文件，加载到内存中
     */
    private void readFIle(){
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(sendRuleFile)),
                    StandardCharsets.UTF_8));
            String line;
            StringBuilder buffer = new StringBuilder();
            // Line breaks are dropped, and the joined text is parsed as one JSON object whose keys
            // and values are strings.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            Map<String, String> tempMap = JSONObject.parseObject(buffer.toString(),new TypeReference<Map<String, String>>() {});
            // A null or empty parse keeps the rules already in memory. Only a non-empty map
            // replaces them: new rules go in before the dropped ones go out, so a lookup never
            // sees an empty map.
            if (tempMap != null && !tempMap.isEmpty()) {
                SEND_RULE_MAP.putAll(tempMap);
                SEND_RULE_MAP.keySet().retainAll(tempMap.keySet());
            }
            logger.info("SendRuleConfigSyncHandler readFIle success, SEND_RULE_MAP: {}", SEND_RULE_MAP);
        } catch (Exception e) {
            logger.error("SendRuleConfigSyncHandler readFIle error", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.error("SendRuleConfigSyncHandler readFIle close reader error", e);
                }
            }
        }
    }

}
