/*
 * Sends HTTP POST requests through HttpURLConnection. The public overloads only build a form or
 * JSON body and its Content-Type. send writes the body, reads the whole response, decodes it in
 * the given charset and returns it.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP POST helpers. Each returns the response body, or null when the call fails.
 */
public class HttpClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    public static String post(String url, Map<String, String> params, String charset) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Pairs are joined with & in map order, URL-encoded in charset, with a null value
                // sent as empty. For example, {a:"x y", b:null} gives a=x+y&b=.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
            }
            return send(url, body.toString(), "application/x-www-form-urlencoded; charset=" + charset, charset);
        } catch (Exception e) {
            logger.error("post " + url + " error: " + e.getMessage(), e);
            return null;
        }
    }

    public static String post(String url, JSONObject json, String charset) {
        return send(url, json.toJSONString(), "application/json; charset=" + charset, charset);
    }

    public static String post(String url, String json) {
        return send(url, json, "application/json; charset=utf-8", "utf-8");
    }

    private static String send(String url, String body, String contentType, String charset) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Connecting may take up to 5 s and each read up to 10 s. A timeout throws and ends in
            // null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(charset));
            }
            // For an error status getInputStream throws, so the caller gets null rather than the
            // error body.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                // read returns -1 at end of stream, ending the loop. All bytes are gathered before
                // decoding so multibyte characters are not split.
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                return new String(buf.toByteArray(), charset);
            }
        } catch (Exception e) {
            logger.error("post " + url + " error: " + e.getMessage(), e);
            return null;
        } finally {
            if (conn != null) {
                // Runs after success and failure alike.
                conn.disconnect();
            }
        }
    }
}
