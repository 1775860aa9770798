/*
 * Writes text records into files that roll over whenever the formatted current time changes, so
 * each time bucket (a minute with the default pattern) gets its own file named
 * destDir/prefix+time+suffix. Both public writeRecord methods are synchronized and run init first.
 * init closes the previous writer and opens the file for the current bucket, or reopens the
 * current file if it was deleted or moved. process then appends one line and flushes. init keeps
 * the writer, file and datePostfix fields in step.
 */
package cn.com.talrolor.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIntervalWriter {

    private static final Logger log = LoggerFactory.getLogger(FileIntervalWriter.class);

    private String destDir = null; //目标目录
    private FastDateFormat DATE_FORMAT = null; //日期前缀时间格式
    private BufferedWriter writer;
    /**
     * Time string of the open file; a write whose formatted time differs from it triggers a roll.
     */
    private String datePostfix;
    private File file = null;                    // 文件对象
    private String prefix = "";                //文件前缀
    private String suffix = "";                //文件日期后缀

    public FileIntervalWriter() {
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        // Default files go to fail_file under the user's home directory, which is created here,
        // and are named tmp_<time>.txt.
        destDir = System.getProperty("user.home") + File.separator + "fail_file";
        File path = new File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        prefix = "tmp_";
        suffix = ".txt";
    }

    public FileIntervalWriter(String dir, String prefix, String suffix, String format) {
        DATE_FORMAT = FastDateFormat.getInstance(format);
        destDir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public FileIntervalWriter(String dir, String prefix) {
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = dir;
        this.prefix = prefix;
        try {
            // The suffix becomes "_" plus the local host name, with no file extension; if the
            // lookup fails it stays empty.
            InetAddress addr = InetAddress.getLocalHost();
            suffix = "_" + addr.getHostName();
        }catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeRecord(String s){
        init();
        process(s);
    }

    public synchronized void writeRecord(Map<String, String> map) {
        init();
        process(map);
    }

    /**
     * 当前时间作为日期后缀和当前的值不符，则换一个新文件
     */
    private void init() {
        Date date = new Date();
        String datefix = DATE_FORMAT.format(date);
        // A new file is opened on the first write, after a failed open, or when the bucket
        // changes; with the default pattern, records at 10:04:59 and 10:05:00 go to different
        // files.
        if (file == null || datePostfix == null || writer == null
                || !datefix.equals(datePostfix)) {
            close();
            datePostfix = datefix;
            String filename = destDir+ File.separator + prefix + datePostfix + suffix;
            log.debug("New Next File : " + filename);
            file = new File(filename);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,true),"UTF-8"));
            } catch (IOException e) {
                log.error("New File Error : " + filename);
                e.printStackTrace();
                // The next write tries this interval's file again.
                datePostfix = null;
                return;
            }
        } else if (writer != null) {
            //当前文件已不存在（如被移走），重新建一个新文件
            String filename = destDir+ File.separator + prefix + datePostfix + suffix;
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // A file deleted or moved mid-bucket is reopened under a name built from the current
            // destDir, prefix and suffix; otherwise setter changes wait for the next bucket.
            if(!file.exists()){
                close();
                try {
                    file = new File(filename);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file,true),"UTF-8"));
                    log.debug("New File " + filename);
                } catch (IOException e) {
                    log.error("New File Error : " + filename);
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private void process(Map<String, String> map) {
        StringBuffer buffer = new StringBuffer();
        if (map != null) {
            // Each map becomes one line of KEY=value pairs joined by tabs, with keys upper-cased,
            // null values written empty and pairs in the map's iteration order; e.g. {a=1, b=null}
            // gives "A=1\tB=". A null map writes nothing.
            Iterator it = map.keySet().iterator();
            int n = 0;
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = map.get(key);
                value = value == null ? "" : value;
                if (n > 0) {
                    buffer.append("\t");
                }
                buffer.append(key.toUpperCase()).append("=").append(value);
                n++;
            }
            buffer.append("\n");
            try {
                writer.write(buffer.toString());
                // Flushing each record sends it to the file before the call returns; write errors
                // are only printed.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void process(String s) {
        StringBuffer buffer = new StringBuffer();
        if (s != null) {

            buffer.append(s);
            buffer.append("\n");
            try {
                writer.write(buffer.toString());
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Close failures are only logged, so opening the next file still goes ahead.
     */
    private void close(){
        try {
            if(writer != null){
                writer.close();
            }
            log.debug("writer is closed.");
        } catch (Exception e) {
            log.warn("Failed to closed writer", e);
        }
    }

    public String getDestDir() {
        return destDir;
    }

    /**
     * Creates the folder at once; the open file keeps its old path until the next roll.
     */
    public void setDestDir(String destDir) {
        this.destDir = destDir;
        File path = new File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
