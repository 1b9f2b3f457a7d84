/*
 * Stand-in for the platform's HTTP API (MqttApi), run as: java PlatformServer.java PORT BROKER_PORT STORE
 *   GET  /v1/Mqtt/getSevice?num=N  answers the server node for device N: the broker on 127.0.0.1 at
 *        BROKER_PORT, pubTopic brirolor/N/pub, subTopics [brirolor/N/sub], NTP server 127.0.0.1.
 *   POST /v1/Log/Upload?num=N&level=L&beginTime=B...  stores the body as STORE/N/L/B.txt (B-1.txt,
 *        B-2.txt... when taken) and answers true.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PlatformServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int brokerPort = Integer.parseInt(args[1]);
        Path store = Path.of(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/Mqtt/getSevice", exchange -> {
            String num = name(query(exchange).get("num"));
            reply(exchange, "{\"code\":0,\"message\":\"ok\",\"data\":{\"ip\":\"127.0.0.1\",\"port\":" + brokerPort
                    + ",\"pubTopic\":\"brirolor/" + num + "/pub\",\"subTopics\":[\"brirolor/" + num + "/sub\"]"
                    + ",\"platformURL\":\"http://127.0.0.1:" + port + "/\",\"ntpServer\":\"127.0.0.1\"}}");
        });
        server.createContext("/v1/Log/Upload", exchange -> {
            Map<String, String> query = query(exchange);
            Path folder = store.resolve(name(query.get("num"))).resolve(name(query.get("level")));
            Files.createDirectories(folder);
            String base = name(query.get("beginTime"));
            Path file = folder.resolve(base + ".txt");
            for (int i = 1; Files.exists(file); i++) {
                file = folder.resolve(base + "-" + i + ".txt");
            }
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, file);
            }
            System.out.println("PlatformServer stored " + file);
            reply(exchange, "{\"code\":0,\"message\":\"ok\",\"data\":true}");
        });
        server.start();
        System.out.println("PlatformServer on 127.0.0.1:" + port);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /**
     * Keeps a query value to the characters of a file name and a topic level.
     */
    private static String name(String value) {
        return value == null ? "none" : value.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
