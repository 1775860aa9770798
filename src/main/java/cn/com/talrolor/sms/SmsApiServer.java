/*
 * Boots the SMS HTTP API and turns each /sms/send call into one SmsSendHandler.sendMessage call.
 * start first loads and begins refreshing the system settings, obtains the channel-group refresh
 * instance and loads the channel prefixes, and only then opens the port. Each request goes through
 * handle, parse (query, then form body), toRequest and sendMessage, and the returned string goes
 * back as UTF-8 text. Requests run on a cached thread pool, so the single SmsSendHandler and the
 * smsId counter are shared by all request threads.
 */
package cn.com.talrolor.sms;

import cn.com.talrolor.sms.bo.SmsRequest;
import cn.com.talrolor.sms.handler.SmsChannelPrefixHandler;
import cn.com.talrolor.sms.handler.SmsSendHandler;
import cn.com.talrolor.sms.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the API: /sms/send takes a GET query or a POST form (UTF-8), fills an SmsRequest from
 * the parameters of the same names and answers with what SmsSendHandler.sendMessage returns.
 */
public class SmsApiServer {

    private static final Logger logger = LoggerFactory.getLogger(SmsApiServer.class);

    /**
     * FastDateFormat is thread-safe, so this one instance serves all request threads; it gives the
     * 12-digit time prefix of each smsId.
     */
    private static final FastDateFormat SMS_ID_FORMAT = FastDateFormat.getInstance("yyMMddHHmmss");

    /**
     * Shared counter for the 6-digit smsId suffix; being atomic, concurrent requests in the same
     * second get different values.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private static final SmsSendHandler handler = new SmsSendHandler();

    public static void main(String[] args) throws Exception {
        start(SystemMessage.getInteger("api_port", 8080));
    }

    public static HttpServer start(int port) throws Exception {
        SystemConfigRefreshUtil.getInstance().process();
        SystemConfigRefreshUtil.getInstance().start();
        GroupChannelsAndWeightRefreshUtil.getInstance();
        SmsChannelPrefixHandler.getInstance().process();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/sms/send", SmsApiServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        logger.info("sms api listening on port " + port);
        return server;
    }

    private static void handle(HttpExchange exchange) {
        try {
            // The raw query keeps its percent-escapes, so parse decodes each key and value exactly
            // once.
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            // Query parameters are read first and form-body values are put over them, so for POST
            // a key given in both places takes the body's value.
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                params.putAll(parse(readBody(exchange.getRequestBody())));
            }
            byte[] body = handler.sendMessage(toRequest(params)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric sendTimeFlag or isAimMsg, is only logged, with no
            // error response built here; finally still closes the exchange.
            logger.error("handle request error: " + e.getMessage(), e);
        } finally {
            exchange.close();
        }
    }

    private static SmsRequest toRequest(Map<String, String> params) {
        SmsRequest request = new SmsRequest();
        request.setSpId(params.get("spId"));
        request.setLoginName(params.get("loginName"));
        request.setMobiles(params.get("mobiles"));
        request.setContent(params.get("content"));
        request.setInter(params.get("inter"));
        request.setSn(params.get("sn"));
        request.setIsBlack(params.get("isBlack"));
        // Absent gives 0; a value that is not an integer, including an empty one, throws
        // NumberFormatException, which handle catches and logs.
        request.setSendTimeFlag(params.get("sendTimeFlag") == null ? 0 : Integer.parseInt(params.get("sendTimeFlag")));
        request.setMsgFmt(params.get("msgFmt"));
        request.setIsHttp(params.get("isHttp"));
        request.setSubPort(params.get("subPort"));
        request.setReserve(params.get("reserve"));
        request.setIsAimMsg(params.get("isAimMsg") == null ? null : Integer.valueOf(params.get("isAimMsg")));
        // The time to the second plus the counter mod 1000000, padded to six digits: counter
        // 1234567 gives suffix 234567 and counter 42 gives 000042, 18 characters in all.
        request.setSmsId(SMS_ID_FORMAT.format(System.currentTimeMillis())
                + String.format("%06d", SEQUENCE.getAndIncrement() % 1000000));
        return request;
    }

    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // A pair without '=' keeps its key with an empty value; a repeated key keeps its last
        // value because put overwrites.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String readBody(InputStream in) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        // Reading as US-ASCII keeps percent-escapes intact; parse then decodes them as UTF-8.
        return new String(buf.toByteArray(), StandardCharsets.US_ASCII);
    }
}
