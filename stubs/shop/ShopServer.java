/*
 * Stand-in for the shop's server, which can't be had here: a small HTTP server on 127.0.0.1 and a free port
 * that serves the paths of Config.URL and /DownloadAPK.php from the data in stubs/shop.json.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class ShopServer {

    public final JsonObject data;
    private final HttpServer server;
    // The app's newest version, from the data
    public String version;

    public ShopServer() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/shop.json"))).getAsJsonObject();
        version = data.get("version").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", exchange -> send(exchange, "{\"status\":1}"));
        server.createContext("/databases", this::databases);
        server.createContext("/login", this::login);
        server.createContext("/check_update", this::checkUpdate);
        server.createContext("/DownloadAPK.php", exchange -> send(exchange,
                Files.readAllBytes(Paths.get(data.get("download").getAsString()))));
        server.start();
    }

    // host:port, as the server-address setting takes it
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void databases(HttpExchange exchange) throws IOException {
        JsonArray list = new JsonArray();
        for (JsonElement database : data.getAsJsonArray("databases")) {
            JsonObject entry = new JsonObject();
            entry.add("name", database.getAsJsonObject().get("name"));
            list.add(entry);
        }
        send(exchange, list.toString());
    }

    private void login(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "قاعدة البيانات غير موجودة");
        for (JsonElement database : data.getAsJsonArray("databases")) {
            if (!database.getAsJsonObject().get("name").equals(request.get("dbname"))) continue;
            answer.addProperty("message", "اسم المستخدم او كلمة المرور غير صحيحة");
            for (JsonElement element : database.getAsJsonObject().getAsJsonArray("users")) {
                JsonObject user = element.getAsJsonObject();
                if (user.get("username").equals(request.get("username"))
                        && user.get("password").equals(request.get("password"))) {
                    answer = new JsonObject();
                    answer.addProperty("token_type", "Bearer");
                    answer.addProperty("access_token", UUID.randomUUID().toString());
                    JsonObject found = new JsonObject();
                    found.add("id", user.get("id"));
                    found.add("name", user.get("name"));
                    answer.add("user", found);
                }
            }
        }
        send(exchange, answer.toString());
    }

    private void checkUpdate(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String current = query == null ? "" : query.replaceFirst(".*current_version=([^&]*).*", "$1");
        JsonObject answer = new JsonObject();
        answer.addProperty("new_version", older(current, version));
        answer.addProperty("app_version", version);
        send(exchange, answer.toString());
    }

    // Compares the versions number by number; a missing number counts as 0
    static boolean older(String version, String than) {
        String[] a = version.split("\\."), b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
