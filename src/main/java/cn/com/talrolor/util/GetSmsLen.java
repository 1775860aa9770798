/*
 * Counts SMS segments and may set the request's format to "0". When inter is "1" or the format is
 * "0", text whose default-charset byte count equals its length uses 140, then 134 characters per
 * segment; all other text uses 70, then 67. E.g. 141 single-byte characters give 140/134+1 = 2.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.bo.SmsRequest;

public class GetSmsLen {
    public static int getLen(String inter,String smsContent, SmsRequest smsRequest) {
        int count = 1;
        String msgFmt = smsRequest.getMsgFmt();
        if (("1".equals(inter)) || ("0".equals(msgFmt))) {
            // 纯单字节内容按140/134计算条数
            if (smsContent.getBytes().length == smsContent.length()) {
                if (smsContent.length() <= 140) {
                    count = 1;
                } else {
                    count = (smsContent.length() - 1) / 134 + 1;
                }
                smsRequest.setMsgFmt("0");
            } else if (smsContent.length() <= 70) {
                count = 1;
            } else {
                count = (smsContent.length() - 1) / 67 + 1;
            }
        } else if (smsContent.length() <= 70) {
            count = 1;
        } else {
            count = (smsContent.length() - 1) / 67 + 1;
        }

        return count;
    }

}
