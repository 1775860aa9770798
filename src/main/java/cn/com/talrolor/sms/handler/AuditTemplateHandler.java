/*
 * Keeps an in-memory copy of the audit-free templates (sms_audit_template), grouped by SP id and
 * reloaded every 60 seconds. Each template is stored beside a regex built by toPattern. The static
 * block loads the data once, synchronously, when the class initialises and then starts the refresh
 * thread, so the first getTemplate_map call already sees data. Each refresh builds a new map and
 * swaps it in only after every row has been read. Any failure therefore leaves the previous map in
 * use.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.bo.AuditTemplate;
import cn.com.talrolor.sms.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 免审模板缓存(表 sms_audit_template)：sp id(0为所有sp) -> 模板列表，每60秒刷新。
 * 每个模板是一个map: auditTemplate 模板, pattern 由模板编译的正则(文字原样, "{n}"为至多n个字符)。
 */
public class AuditTemplateHandler extends Thread {

    private static final Logger log = LoggerFactory.getLogger(AuditTemplateHandler.class);

    private static final AuditTemplateHandler instance = new AuditTemplateHandler();

    static {
        // This runs before start(), so the thread's first loop pass, which calls process before
        // sleeping, loads the table a second time straight away.
        instance.process();
        instance.start();
    }

    /**
     * Readers receive this reference directly. A refresh never changes this map; it replaces the
     * field with a new one.
     */
    private Map<Long, List<Map<String, Object>>> templateMap = new HashMap<>();

    public static AuditTemplateHandler getInstance() {
        return instance;
    }

    public static Map<Long, List<Map<String, Object>>> getTemplate_map() {
        return instance.templateMap;
    }

    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                log.error("AuditTemplateHandler sleep error", e);
            }
        }
    }

    public void process() {
        Connection conn = null;
        PreparedStatement stmt = null;
        Map<Long, List<Map<String, Object>>> map = new HashMap<>();
        try {
            conn = DbUtil.getConnection();
            String sql = "select id,sp_id,template from sms_audit_template";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                AuditTemplate auditTemplate = new AuditTemplate();
                auditTemplate.setId(rs.getString(1));
                auditTemplate.setTemplate(rs.getString(3));
                Map<String, Object> item = new HashMap<>();
                item.put("auditTemplate", auditTemplate);
                item.put("pattern", toPattern(auditTemplate.getTemplate()));
                // getLong returns 0 for a NULL sp_id, so such rows join the key 0 group that
                // applies to all SPs.
                map.computeIfAbsent(rs.getLong(2), k -> new ArrayList<>()).add(item);
            }
            templateMap = map;
            log.info("sql:" + sql + ", success!,result size:" + map.size());
        } catch (Exception e) {
            // An exception on any row, including a null template passed to toPattern, skips the
            // assignment above, so the old map stays in place.
            log.error("AuditTemplateHandler process error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeConn(conn, stmt, "AuditTemplateHandler");
        }
    }

    /**
     * "您好%%,%%{4}%%,%%再见" -> \Q您好\E.{0,4}\Q再见\E
     */
    private static Pattern toPattern(String template) {
        StringBuilder regex = new StringBuilder();
        // Text between "%%,%%" separators is quoted literally. A part that is exactly "{digits}"
        // becomes ".{0,n}", so "{4}" matches zero to four characters. A part such as "{ 4}" does
        // not match that form and is quoted as text.
        for (String s : template.split("%%,%%")) {
            if (s.matches("\\{\\d+\\}")) {
                regex.append(".{0,").append(s, 1, s.length() - 1).append("}");
            } else {
                regex.append(Pattern.quote(s));
            }
        }
        // The pattern has no anchors; whether it must match the whole content depends on which
        // matcher method the caller uses.
        return Pattern.compile(regex.toString());
    }
}
