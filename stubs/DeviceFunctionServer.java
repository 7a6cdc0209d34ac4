// Stand-in for the device function config server, which can't be had here: a small HTTP server on
// 127.0.0.1 that answers the SDK's config request with the object in CONFIG_FILE, read anew on
// each request. Run: java stubs/DeviceFunctionServer.java PORT CONFIG_FILE

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DeviceFunctionServer {

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/device_function", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String answer;
            if (!hasValue(query, "guid") || !hasValue(query, "Q-UA")) {
                answer = "{\"result\":{\"ret\":1,\"msg\":\"the request needs a guid and a Q-UA\"}}";
            } else {
                answer = "{\"result\":{\"ret\":0,\"msg\":\"ok\"},\"data\":" + Files.readString(config) + "}";
            }
            System.out.println(exchange.getRequestURI().getPath() + " -> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Device function config server on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static boolean hasValue(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=") && pair.length() > name.length() + 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
