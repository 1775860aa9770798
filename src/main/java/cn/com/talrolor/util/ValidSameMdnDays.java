/*
 * Enforces per-number send limits across several days. addSameMdnDaysNum adds one to today's count
 * for each number in same_mdn_days. getSameMdnLimitList decides which collection holds the counts,
 * then asks count for each number's total over the last 3 or limit_days day strings. Numbers at or
 * over either limit are returned. Nothing is read or written unless userMongoFlag was "1" at class
 * load.
 */
package cn.com.talrolor.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同号码多天发送限制：samemdn_threeday为3天内、samemdn_nday为limit_days天内(含今天)同一号码最多发送次数。
 * 次数在max_cache_time天的same_mdn_content(ValidSameMdnContent)能覆盖时从那里读，否则记在Mongo same_mdn_days
 * {sp, mdn, day, num}，由addSameMdnDaysNum写入。
 */
public class ValidSameMdnDays {

    private static final Logger logger = LoggerFactory.getLogger(ValidSameMdnDays.class);

    public static final String SAME_MDN_DAYS = "same_mdn_days";

    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");

    /**
     * Read once at class load; getSameMdnLimitList compares it with the window lengths to pick the
     * collection.
     */
    private static Integer max_cache_time = SystemMessage.getInteger("max_cache_time", 1);

    private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * 每个号码当天次数加一；type为限制标志(Const.THREE_DAYS)，不影响计数
     */
    public static void addSameMdnDaysNum(Set<String> set, Map<String, String> map, String type) {
        // An empty set passes this guard, but the loop then writes nothing.
        if (!"1".equals(userMongoFlag) || set == null) {
            return;
        }
        String day = fdf_day.format(Calendar.getInstance());
        for (String mdn : set) {
            DBObject where = new BasicDBObject("sp", map.get("id"));
            where.put("mdn", mdn);
            where.put("day", day);
            MongoDBManager.getInstance().update(SAME_MDN_DAYS, new BasicDBObject("$inc", new BasicDBObject("num", 1)),
                    where);
        }
    }

    /**
     * 已达到3天或N天发送次数上限的号码
     */
    public static List<String> getSameMdnLimitList(List<String> mdns, Map<String, String> map) throws Exception {
        List<String> limit = new ArrayList<String>();
        String threeday = map.get("samemdn_threeday");
        String limitDays = map.get("limit_days");
        String nday = map.get("samemdn_nday");
        boolean threeRule = StringUtils.isNotBlank(threeday);
        // The N-day rule needs both its window length and its limit; the 3-day rule needs only its
        // limit.
        boolean nRule = StringUtils.isNotBlank(limitDays) && StringUtils.isNotBlank(nday);
        if (!"1".equals(userMongoFlag) || (!threeRule && !nRule)) {
            return limit;
        }
        // 与SendHandler写入时同样的判断：缓存天数已覆盖时次数在same_mdn_content
        String collection = SAME_MDN_DAYS;
        // Traces: max_cache_time 3 with the 3-day rule set, or max_cache_time 2 with limit_days 2,
        // reads same_mdn_content; max_cache_time 1 always reads same_mdn_days. A non-numeric
        // limit_days makes Integer.valueOf throw.
        if ((threeRule && max_cache_time >= 3) || (StringUtils.isNotBlank(limitDays) && max_cache_time >= 2
                && Integer.valueOf(limitDays) <= max_cache_time)) {
            collection = ValidSameMdnContent.SAME_MDN_CONTENT;
        }
        for (String mdn : mdns) {
            // Because || short-circuits, the N-day count is queried only when the 3-day limit is
            // not already reached; each count is one Mongo query, so k numbers cost up to 2k
            // queries.
            if ((threeRule && count(collection, map.get("id"), mdn, 3) >= Long.parseLong(threeday))
                    || (nRule && count(collection, map.get("id"), mdn, Integer.parseInt(limitDays)) >= Long
                            .parseLong(nday))) {
                limit.add(mdn);
            }
        }
        logger.info(map.get("id") + ",same mdn limit:" + limit + "," + collection);
        return limit;
    }

    /**
     * Builds one day string per day, counting back from today: days 3 gives today, yesterday and
     * the day before. With days 0 the $in list is empty, nothing matches and the result is 0.
     */
    private static long count(String collection, String spId, String mdn, int days) throws Exception {
        List<String> dayList = new ArrayList<String>();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < days; i++) {
            dayList.add(fdf_day.format(c));
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        DBObject query = new BasicDBObject("sp", spId);
        query.put("mdn", mdn);
        query.put("day", new BasicDBObject("$in", dayList));
        long num = 0;
        // Adds up num over every matching document. same_mdn_content holds one document per
        // content per day, so the sum covers all contents sent to the number.
        for (DBObject obj : MongoDBManager.getInstance().find(collection, query)) {
            num += ((Number) obj.get("num")).longValue();
        }
        return num;
    }
}
