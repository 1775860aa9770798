/*
 * Reads one channel group's settings from sms_channel_group by id and returns them as strings.
 * Each call opens a connection and hands it to DbUtil.closeConn on every path, including the early
 * null return.
 */
package cn.com.talrolor.sms.dao;

import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsSpChannelDAO {

    private static final Logger logger = LoggerFactory.getLogger(SmsSpChannelDAO.class);

    /**
     * 组合通道配置：channels、weight（逗号分隔，顺序对应）和 modifyTime；无此组或查询失败返回 null
     */
    public static Map<String, String> getGroupChannelsAndWeightFromDB(Integer groupId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select channels, weight, modify_time from sms_channel_group where id = ?");
            // A null groupId fails on unboxing here; the exception is caught like any other, and
            // the method returns null.
            stmt.setInt(1, groupId);
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Map<String, String> map = new HashMap<String, String>();
            // Columns are read by position, so the select list order must stay channels, weight,
            // modify_time; only the first row found is used.
            map.put("channels", rs.getString(1));
            map.put("weight", rs.getString(2));
            map.put("modifyTime", rs.getString(3));
            return map;
        } catch (Exception e) {
            logger.error("getGroupChannelsAndWeightFromDB " + groupId + " error: " + e.getMessage(), e);
            return null;
        } finally {
            DbUtil.closeConn(conn, stmt, "getGroupChannelsAndWeightFromDB");
        }
    }
}
