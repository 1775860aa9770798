package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IP number check service of sms_ip_mdn_check_url: which factories (phone
 * makers) a mobile belongs to. It takes the JSON timestamp / mobile / spId / signature /
 * dataTypes and answers {"code":"0","data":[...]}: those of the asked dataTypes that the data file
 * (second argument; lines "mobile factory,factory") lists for the mobile. A request without
 * mobile or dataTypes gets code "1".
 */
public class IpCheckStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, List<String>> factories = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.startsWith("#")) {
                factories.put(parts[0], Arrays.asList(parts[1].split(",")));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, factories));
        server.start();
        System.out.println("ip check stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Map<String, List<String>> factories) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject resp = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(body);
            String mobile = req.getString("mobile");
            JSONArray dataTypes = req.getJSONArray("dataTypes");
            if (mobile == null || dataTypes == null) {
                resp.put("code", "1");
            } else {
                JSONArray data = new JSONArray();
                for (Object type : dataTypes) {
                    if (factories.getOrDefault(mobile, List.of()).contains(String.valueOf(type))) {
                        data.add(type);
                    }
                }
                resp.put("code", "0");
                resp.put("data", data);
            }
        } catch (Exception e) {
            resp.put("code", "1");
        }
        System.out.println(body + " -> " + resp);
        byte[] out = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
