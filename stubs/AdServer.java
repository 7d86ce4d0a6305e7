/*
 * Stand-in for the app maker's ad server, which can't be had here. It answers
 * a GET whose query holds id and token with {"active": [...], "total": n},
 * made from FILE, which it reads afresh at each request: one ad a line,
 * "<ad id> active" or "<ad id> inactive"; total counts them all. A request
 * without id or token is refused (403).
 *
 * Run: java stubs/AdServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange -> {
            String query = "&" + exchange.getRequestURI().getRawQuery();
            int status = 403;
            String body = "";

            if (query.matches(".*&id=[^&]+.*") && query.matches(".*&token=[^&]+.*")) {
                List<String> active = new ArrayList<>();
                int total = 0;

                for (String line : Files.readAllLines(file)) {
                    String[] ad = line.trim().split("\\s+");
                    if (ad[0].isEmpty()) continue;
                    total++;
                    if (ad.length > 1 && ad[1].equals("active")) active.add("\"" + ad[0] + "\"");
                }
                status = 200;
                body = "{\"active\": [" + String.join(", ", active) + "], \"total\": " + total + "}";
            }

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Ad server stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
