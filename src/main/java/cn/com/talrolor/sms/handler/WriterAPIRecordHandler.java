/*
 * Callers pass submission records to putQ, which adds them to an unbounded queue without blocking.
 * The thread started by the constructor takes records off that queue and writes one line per phone
 * number through a FileIntervalWriter. The writer is rooted at api_record_path (default
 * data/apirecord) and uses the prefix api_. The queue is the only state the callers and the writer
 * thread share, and records are written in the order they were queued.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.redis.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API 提交记录：putQ 入队，本线程取出后每个号码写一行到 api_record_path 下按分钟滚动的文件
 */
public class WriterAPIRecordHandler extends HookThread {

    private static final Logger logger = LoggerFactory.getLogger(WriterAPIRecordHandler.class);

    private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private LinkedBlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<Map<String, Object>>();

    private FileIntervalWriter writer = new FileIntervalWriter(SystemMessage.getString("api_record_path", "data/apirecord"), "api_");

    public WriterAPIRecordHandler() {
        this.start();
    }

    public void putQ(Map<String, Object> record) {
        queue.offer(record);
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                // The one-second poll timeout lets the loop recheck the stop flag that the
                // shutdown hook sets, even when no records arrive.
                Map<String, Object> record = queue.poll(1, TimeUnit.SECONDS);
                if (record != null) {
                    write(record);
                }
            } catch (Exception e) {
                // Any failure is logged and the loop carries on with the next record. This
                // includes a ClassCastException from a record value that is not a String or Set.
                logger.error("api record write error: " + e.getMessage(), e);
            }
        }
    }

    private void write(Map<String, Object> record) {
        Set<String> mdns = (Set<String>) record.get("mdns");
        if (mdns == null) {
            return;
        }
        // This is read once per record, so all lines from one record share the same
        // second-precision ctime.
        String ctime = sdf.format(System.currentTimeMillis());
        for (String mdn : mdns) {
            // LinkedHashMap keeps the keys in the order they are put below.
            Map<String, String> line = new LinkedHashMap<String, String>();
            line.put("taskId", (String) record.get("taskId"));
            line.put("spId", (String) record.get("spId"));
            line.put("mdn", mdn);
            line.put("content", (String) record.get("content"));
            line.put("subPort", (String) record.get("subPort"));
            line.put("isHttp", (String) record.get("isHttp"));
            line.put("ctime", ctime);
            writer.writeRecord(line);
        }
    }
}
