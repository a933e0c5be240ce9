// Stand-in for the Galvotor API server, which can't be had here. It answers the one call the app
// makes, POST /sns_endpoint with the form field token: it creates an SNS endpoint for the token and
// returns {"arn": ...}; the same token gets the same arn; a call without a token gets 400.
// Run: java stubs/GalvotorApiServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GalvotorApiServer {

    public static void main(String[] args) throws IOException {
        Map<String, String> arns = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/sns_endpoint", exchange -> {
            String token = null;
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2 && pair[0].equals("token") && !pair[1].isEmpty()) {
                    token = URLDecoder.decode(pair[1], UTF_8);
                }
            }
            byte[] body = new byte[0];
            if (token != null) {
                String arn = arns.computeIfAbsent(token, t -> "arn:aws:sns:galvotor:endpoint/" + UUID.randomUUID());
                System.out.println("endpoint " + arn + " for token " + token);
                body = ("{\"arn\":\"" + arn + "\"}").getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(token == null ? 400 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Galvotor API stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
