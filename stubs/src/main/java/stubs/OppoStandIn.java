package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the oppo phone check of oppourl: is this number an oppo phone. It takes the form
 * field phone and answers the body "true" when the data file (second argument, one number a line)
 * lists it, "false" otherwise.
 */
public class OppoStandIn {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Set<String> phones = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                phones.add(line.trim());
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, phones));
        server.start();
        System.out.println("oppo stand-in listening on 127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, Set<String> phones) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String phone = "";
        for (String pair : body.split("&")) {
            if (pair.startsWith("phone=")) {
                phone = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        String answer = String.valueOf(phones.contains(phone));
        System.out.println(body + " -> " + answer);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
