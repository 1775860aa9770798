/*
 * Loads sp white-word sets from a synced JSON file into memory. It reloads only when the ".done"
 * marker's modification time is newer than the last time seen. The static block loads once during
 * class initialisation and starts the thread, and run sleeps before each check because that first
 * load has already happened. The parsed object replaces the field as a whole.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sp白词库同步：<sync_file_path>/sp_white_word/sp_white_word 为 {"spId": {"词库id": "词%;%词"}}，
 * 其 ".done" 标记更新后重新加载，每60秒检查。
 */
public class SpWhiteWordCacheSyncHandler extends Thread {

    private final Logger logger = LoggerFactory.getLogger(SpWhiteWordCacheSyncHandler.class);

    private static final SpWhiteWordCacheSyncHandler instance = new SpWhiteWordCacheSyncHandler();

    static {
        instance.process();
        instance.start();
    }

    private final String basePath = SystemMessage.getString("sync_file_path") + File.separator + "sp_white_word" + File.separator;
    private final String whiteWordFile = basePath + "sp_white_word";
    private final String whiteWordDone = basePath + "sp_white_word.done";
    private long whiteWordLastModify = 0L;

    private JSONObject spWhiteWords = new JSONObject();

    public static SpWhiteWordCacheSyncHandler getInstance() {
        return instance;
    }

    /**
     * 没有配置时返回null
     */
    public JSONObject getSpWhiteWords(String spId) {
        return spWhiteWords.getJSONObject(spId);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                logger.error("SpWhiteWordCacheSyncHandler sleep error", e);
            }
            process();
        }
    }

    /**
     * synchronized keeps the time check, the read and the swap of one call from interleaving with
     * another caller's.
     */
    public synchronized void process() {
        try {
            File doneFile = new File(whiteWordDone);
            if (doneFile.exists() && doneFile.lastModified() > whiteWordLastModify) {
                // The time is recorded before the read. A file that fails to read or parse is
                // therefore not retried until the marker changes again, and the old words stay in
                // use.
                whiteWordLastModify = doneFile.lastModified();
                String json = new String(Files.readAllBytes(Paths.get(whiteWordFile)), StandardCharsets.UTF_8);
                JSONObject temp = JSONObject.parseObject(json);
                // When parsing yields null, the previous words are kept.
                if (temp != null) {
                    spWhiteWords = temp;
                }
                logger.info("SpWhiteWordCacheSyncHandler read file success, size: {}", spWhiteWords.size());
            }
        } catch (Exception e) {
            logger.error("SpWhiteWordCacheSyncHandler process error", e);
        }
    }
}
