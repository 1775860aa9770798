/*
 * Bundles what a system check reads about one message: the task map, a type, the length, a user
 * id, a second string map, the SP and task ids, and the SmsRequest. The setters store the given
 * references as they are, so the maps and request stay shared with whoever set them.
 */
package cn.com.talrolor.sms.systemCheck;

import cn.com.talrolor.sms.bo.SmsRequest;
import java.util.Map;

/**
 * What a system check needs of the message it checks.
 */
public class SystemCheckBO {

    private Map<String, String> taskmap;
    private String type;
    /**
     * This field is a primitive, so it reads 0 until set, whereas spId and taskId read null.
     */
    private int length;
    private String userId;
    private Map<String, String> map;
    private Long spId;
    private Long taskId;
    private SmsRequest smsRequest;

    public Map<String, String> getTaskmap() {
        return taskmap;
    }

    public void setTaskmap(Map<String, String> taskmap) {
        this.taskmap = taskmap;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public SmsRequest getSmsRequest() {
        return smsRequest;
    }

    public void setSmsRequest(SmsRequest smsRequest) {
        this.smsRequest = smsRequest;
    }
}
