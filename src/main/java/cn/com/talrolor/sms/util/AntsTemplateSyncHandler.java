/*
 * Keeps an in-memory map of send templates loaded from a JSON file, and reloads it whenever the
 * file's done marker becomes newer. The static block loads once during class initialisation, which
 * finishes before getInstance can return. It then starts the thread that calls process again every
 * minute. process is synchronized so the startup load and the timed reloads never overlap. A
 * reload replaces the whole map in one assignment rather than editing it.
 */
package cn.com.talrolor.sms.util;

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
 * 本地发送模板同步：<sync_file_path>/ants_template/ants_template 为 {"模板id": {"type": 1, "content": "..."}}，
 * 其 ".done" 标记更新后重新加载，每60秒检查。type 1 的模板内容中 ${v1}、${v2}... 为变量。
 */
public class AntsTemplateSyncHandler extends Thread {

    private final Logger logger = LoggerFactory.getLogger(AntsTemplateSyncHandler.class);

    private static final AntsTemplateSyncHandler instance = new AntsTemplateSyncHandler();

    static {
        // Static initialisers run in textual order, so instance is already constructed here, with
        // basePath and the file paths set.
        instance.process();
        instance.start();
    }

    private final String basePath = SystemMessage.getString("sync_file_path") + File.separator + "ants_template" + File.separator;
    private final String templateFile = basePath + "ants_template";
    private final String templateDone = basePath + "ants_template.done";
    /**
     * Zero means nothing has been loaded yet, so any existing done file triggers the first load.
     */
    private long templateLastModify = 0L;

    private Map<String, JSONObject> sendTemplateCacheMap = new HashMap<>();

    public static AntsTemplateSyncHandler getInstance() {
        return instance;
    }

    public Map<String, JSONObject> getSendTemplateCacheMap() {
        // Returns the current map object itself. Callers that kept it before a reload still hold
        // the old map.
        return sendTemplateCacheMap;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(60 * 1000);
            } catch (Exception e) {
                logger.error("AntsTemplateSyncHandler sleep error", e);
            }
            process();
        }
    }

    public synchronized void process() {
        try {
            File doneFile = new File(templateDone);
            if (doneFile.exists() && doneFile.lastModified() > templateLastModify) {
                // The timestamp is recorded before reading, so a failed read or parse is not
                // retried until the done file is touched again. For example, a done mtime of 1000
                // against 0 loads, and a later check still seeing 1000 skips.
                templateLastModify = doneFile.lastModified();
                String json = new String(Files.readAllBytes(Paths.get(templateFile)), StandardCharsets.UTF_8);
                Map<String, JSONObject> tempMap = JSONObject.parseObject(json,
                        new TypeReference<Map<String, JSONObject>>() {});
                // A null parse result leaves the previous templates in place.
                if (tempMap != null) {
                    sendTemplateCacheMap = tempMap;
                }
                logger.info("AntsTemplateSyncHandler read file success, size: {}", sendTemplateCacheMap.size());
            }
        } catch (Exception e) {
            logger.error("AntsTemplateSyncHandler process error", e);
        }
    }
}
