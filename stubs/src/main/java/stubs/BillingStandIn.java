package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the billing service of bs_moneyquery_api (balance check of international
 * submissions). It takes the form opertor / allnumber / spid and answers
 * {"returnCode": ..., "leftover": ...}: never "0" (paid) - a well-formed request gets unpaid_code,
 * a malformed one bad_request_code, both from the data file (first argument).
 */
public class BillingStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Properties data = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            data.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        System.out.println("billing stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Properties data) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean wellFormed = "validDayMonthCharge".equals(form.get("opertor"))
                && form.getOrDefault("allnumber", "").matches("\\d+")
                && !form.getOrDefault("spid", "").isEmpty();
        String code = data.getProperty(wellFormed ? "unpaid_code" : "bad_request_code");
        String json = "{\"returnCode\":\"" + code + "\",\"leftover\":\"" + data.getProperty("leftover") + "\"}";
        System.out.println(form + " -> " + json);
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
