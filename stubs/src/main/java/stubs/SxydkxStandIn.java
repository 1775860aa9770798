package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SXYDKX check service (the sendUrl of an ip_type param). It takes the JSON
 * apiId / timesTamp / ask, where ask is the Base64 AES/ECB/PKCS5 cipher of a JSON array of
 * {id, mobiles, calling, smsContent} under the key the caller derives: the last 16 hex characters
 * of MD5(apiId + secret + timesTamp). With apiId and secret from the data file (second argument,
 * also "deays": the numbers it holds back) it answers {"status":"0","result":[{"id", "smsStatus":
 * "1", "deays": [the item's held-back numbers]}]}; an unknown apiId or an ask it cannot decrypt
 * gets status "1".
 */
public class SxydkxStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            data.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("sxydkx stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Properties data) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject resp = new JSONObject();
        try {
            JSONObject req = JSONObject.parseObject(body);
            String apiId = data.getProperty("apiId");
            if (!apiId.equals(req.getString("apiId"))) {
                throw new IllegalArgumentException("unknown apiId");
            }
            String key = md5(apiId + data.getProperty("secret") + req.getString("timesTamp")).substring(16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            String ask = new String(cipher.doFinal(Base64.getDecoder().decode(req.getString("ask"))), StandardCharsets.UTF_8);
            List<String> held = Arrays.asList(data.getProperty("deays", "").split(","));
            JSONArray result = new JSONArray();
            for (Object o : JSONArray.parseArray(ask)) {
                JSONObject item = (JSONObject) o;
                JSONArray deays = new JSONArray();
                for (String mobile : item.getString("mobiles").split(",")) {
                    if (held.contains(mobile)) {
                        deays.add(mobile);
                    }
                }
                JSONObject r = new JSONObject();
                r.put("id", item.get("id"));
                r.put("smsStatus", "1");
                r.put("deays", deays);
                result.add(r);
            }
            resp.put("status", "0");
            resp.put("result", result);
        } catch (Exception e) {
            resp.put("status", "1");
            resp.put("msg", String.valueOf(e.getMessage()));
        }
        System.out.println(body + " -> " + resp);
        byte[] out = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
