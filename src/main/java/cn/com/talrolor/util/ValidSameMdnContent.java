/*
 * Counts repeated content per SP in Mongo and turns those counts into verdicts.
 * validSameContentFromMongo reads how many numbers got a content today and maps that to reject or
 * audit. validLoopSms looks for any of the given numbers having got the same content within a time
 * window. addSameContentMdnNum is the only writer of both collections, so a send counts against
 * later checks only once it has been recorded there. Content is keyed by its MD5 and the day by a
 * yyyyMMdd string, and all three methods do nothing unless userMongoFlag was "1" when the class
 * loaded.
 */
package cn.com.talrolor.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 相同内容校验，userMongoFlag为"1"时使用，计数记在Mongo：
 * same_content     {sp, md5, day, num}             sp当天该内容已发的号码数
 * same_mdn_content {sp, mdn, md5, day, num, time}  sp当天给该号码发该内容的次数和最后一次时间(毫秒)
 */
public class ValidSameMdnContent {

    private static final Logger logger = LoggerFactory.getLogger(ValidSameMdnContent.class);

    public static final String SAME_CONTENT = "same_content";

    public static final String SAME_MDN_CONTENT = "same_mdn_content";

    /**
     * Read once in the static initializer, so later changes to the setting are not seen by this
     * class.
     */
    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every caller; stored "day"
     * values are matched by string equality, so this pattern must stay the same as the one used
     * when writing.
     */
    private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * sp当天该内容已发号码数达到samecontent_reject返回"2"(拦截)，达到samecontent_audit返回"1"(审核)，否则null
     */
    public static String validSameContentFromMongo(String content, Map<String, String> map) {
        String reject = map.get("samecontent_reject");
        String audit = map.get("samecontent_audit");
        // Either threshold on its own turns the check on; with both blank no Mongo read is made.
        if (!"1".equals(userMongoFlag) || (StringUtils.isBlank(reject) && StringUtils.isBlank(audit))) {
            return null;
        }
        DBObject query = new BasicDBObject("sp", map.get("id"));
        query.put("md5", MD5Util.getMD5(content));
        query.put("day", fdf_day.format(new Date()));
        DBObject obj = MongoDBManager.getInstance().findOne(SAME_CONTENT, query);
        // No document means nothing was recorded today, so the count is 0; the field is read
        // through Number so both int and long stored values work.
        long num = obj == null ? 0 : ((Number) obj.get("num")).longValue();
        logger.info(map.get("id") + ",same content num:" + num + ",reject:" + reject + ",audit:" + audit);
        // Reject is tested before audit, so it wins when both are reached: with reject 10 and
        // audit 5, num 12 gives "2" and num 7 gives "1". A non-numeric threshold makes parseLong
        // throw.
        if (StringUtils.isNotBlank(reject) && num >= Long.parseLong(reject)) {
            return "2";
        }
        if (StringUtils.isNotBlank(audit) && num >= Long.parseLong(audit)) {
            return "1";
        }
        return null;
    }

    /**
     * 有号码在loopsms_minutes分钟内已收到过相同内容时返回"1"，否则null
     */
    public static String validLoopSms(String content, String mdns, Map<String, String> map) {
        String minutes = map.get("loopsms_minutes");
        if (!"1".equals(userMongoFlag) || StringUtils.isBlank(minutes) || StringUtils.isBlank(mdns)) {
            return null;
        }
        DBObject query = new BasicDBObject("sp", map.get("id"));
        query.put("md5", MD5Util.getMD5(content));
        // A comma-separated list such as "a,b" becomes [a, b], and a record for any one of them
        // matches.
        query.put("mdn", new BasicDBObject("$in", Arrays.asList(mdns.split(","))));
        // With minutes 5 the bound is now minus 300000 ms, compared against the last-send time
        // written by addSameContentMdnNum. There is no day filter, so a window reaching back past
        // midnight still finds the previous day's record.
        query.put("time", new BasicDBObject("$gte", System.currentTimeMillis() - Long.parseLong(minutes) * 60 * 1000));
        DBObject obj = MongoDBManager.getInstance().findOne(SAME_MDN_CONTENT, query);
        if (obj != null) {
            logger.info(map.get("id") + ",loop sms:" + obj.get("mdn"));
            return "1";
        }
        return null;
    }

    /**
     * 记下本次每个号码收到该内容一次，内容的号码数加上号码个数
     */
    public static void addSameContentMdnNum(Set<String> set, String content, Map<String, String> map) {
        if (!"1".equals(userMongoFlag) || set == null || set.isEmpty()) {
            return;
        }
        // MD5, day and time are taken once, so every record of one batch gets the same day and
        // time even if the loop runs past midnight.
        String md5 = MD5Util.getMD5(content);
        String day = fdf_day.format(new Date());
        long now = System.currentTimeMillis();
        MongoDBManager manager = MongoDBManager.getInstance();
        for (String mdn : set) {
            DBObject where = new BasicDBObject("sp", map.get("id"));
            where.put("mdn", mdn);
            where.put("md5", md5);
            where.put("day", day);
            // One update both adds 1 to the per-number count and sets the last-send time that
            // validLoopSms compares against.
            DBObject update = new BasicDBObject("$inc", new BasicDBObject("num", 1));
            update.put("$set", new BasicDBObject("time", now));
            manager.update(SAME_MDN_CONTENT, update, where);
        }
        DBObject where = new BasicDBObject("sp", map.get("id"));
        where.put("md5", md5);
        where.put("day", day);
        // The content total grows by the number of distinct numbers in one update: three numbers
        // add 3. Because the input is a Set, a number repeated in a batch counts once.
        manager.update(SAME_CONTENT, new BasicDBObject("$inc", new BasicDBObject("num", set.size())), where);
    }
}
