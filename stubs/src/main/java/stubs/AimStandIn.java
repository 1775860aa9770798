package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the AIM (阅信) vendor of aim_url. Both calls take the JSON appId / timestamp / sign
 * (MD5 of appId + appKey + timestamp) / tmplId / mobiles and check the account against the data
 * file (second argument: appId, appKey, templates, mobiles, link). An unknown account or a wrong
 * sign gets code "1".
 * POST .../check: {"code":"0","data":[the asked mobiles that take AIM messages]}.
 * POST .../link: a short link for the template, {"code":"0","url": link + 8 hex characters of
 * MD5(tmplId + mobiles + timestamp)}; a template it does not know gets code "2".
 */
public class AimStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            data.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("aim stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Properties data) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        JSONObject resp = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(body);
            String appId = data.getProperty("appId");
            String timestamp = req.getString("timestamp");
            String mobiles = req.getString("mobiles");
            String tmplId = req.getString("tmplId");
            if (!appId.equals(req.getString("appId"))
                    || !SxydkxStandIn.md5(appId + data.getProperty("appKey") + timestamp).equals(req.getString("sign"))) {
                resp.put("code", "1");
            } else if (path.endsWith("/check")) {
                List<String> aimMobiles = Arrays.asList(data.getProperty("mobiles").split(","));
                JSONArray supported = new JSONArray();
                for (String mobile : mobiles.split(",")) {
                    if (aimMobiles.contains(mobile)) {
                        supported.add(mobile);
                    }
                }
                resp.put("code", "0");
                resp.put("data", supported);
            } else if (path.endsWith("/link")) {
                if (!Arrays.asList(data.getProperty("templates").split(",")).contains(tmplId)) {
                    resp.put("code", "2");
                } else {
                    resp.put("code", "0");
                    resp.put("url", data.getProperty("link") + SxydkxStandIn.md5(tmplId + mobiles + timestamp).substring(0, 8));
                }
            } else {
                resp.put("code", "1");
            }
        } catch (Exception e) {
            resp.put("code", "1");
        }
        System.out.println(path + " " + body + " -> " + resp);
        byte[] out = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
