// Stand-in for the maker's servers, which cannot be had: the cop (remote config) server and the
// statistics server. Cop: a GET with gameid and qudao answers the JSON kept in
// <copDir>/<gameid>_<qudao>.json, or code -1 with "mess" for an unknown game. Statistics: each record
// POSTed in the form field updata is printed to standard output and answered "Successful".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {
    private final File copDir;

    private StandInServer(File copDir) {
        this.copDir = copDir;
    }

    public static HttpServer start(int port, File copDir) throws IOException {
        StandInServer standIn = new StandInServer(copDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod())) {
            String updata = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("updata");
            System.out.println("[stand-in server] statistics record: " + updata);
            answer = "Successful";
        } else {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            File cop = new File(copDir, query.get("gameid") + "_" + query.get("qudao") + ".json");
            answer = cop.isFile() ? Files.readString(cop.toPath())
                    : "{\"code\":-1,\"mess\":\"unknown game " + query.get("gameid") + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, new File(args.length > 1 ? args[1] : "stubs/server/cop"));
    }
}
