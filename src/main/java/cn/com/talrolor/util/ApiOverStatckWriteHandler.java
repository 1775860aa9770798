/*
 * Appends message data as lines to per-minute text files under Const.API_OVERSTATCK_FILE_PATH, in
 * a type/channelQueue folder tree, through one shared instance. Each fileWriter call opens,
 * writes, flushes and closes its own stream, so no file handle is kept between calls.
 */
package cn.com.talrolor.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiOverStatckWriteHandler {
    private final Logger logger = LoggerFactory.getLogger(ApiOverStatckWriteHandler.class);

    private static final ApiOverStatckWriteHandler INSTANCE = new ApiOverStatckWriteHandler();
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    private String channelQueue;

    private ApiOverStatckWriteHandler() {
    }

    public static ApiOverStatckWriteHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 将mq数据追加写入 type/channelQueue 目录下按分钟划分的文件
     */
    public void fileWriter(final String type,final String channelQueue, String data) {

        BufferedWriter bufferedWriter = null;
        try {
            // A null type or channelQueue becomes the literal folder name "null" through string
            // concatenation.
            String parentFolder = Const.API_OVERSTATCK_FILE_PATH + "/" + type + "/" + channelQueue + "/";
            File folderFile = new File(parentFolder);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            // The minute-precision timestamp gives one file per queue per minute, and every call
            // in that minute appends to it; e.g. queue q at 10:05 writes q_ followed by the date
            // and 1005, then .txt.
            String currentDateTime = LocalDateTime.now().format(DATE_TIME_FORMATTER);
            String filePath = parentFolder + channelQueue + "_" + currentDateTime + ".txt";

            // Append mode keeps the earlier lines from that minute. No charset is given, so the
            // platform default encoding is used.
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true)));
            bufferedWriter.write(data);
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (Exception e) {
            logger.error("fileWriter error, channelQueue:" + channelQueue + ",mq data:" + data, e);
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e2) {
                    logger.error("fileWriter error, channelQueue:" + channelQueue + ",mq data:" + data, e2);
                }
            }
        }

    }
}
