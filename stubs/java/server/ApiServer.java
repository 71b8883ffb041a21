// Stand-in for the app's server: HTTP transport (JDK HttpServer), request parsing and photo files.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private final HttpServer http;
    private final Path dataDir;
    private final Api api;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        dataDir = Paths.get(System.getProperty("server.data", "stubs/data"));
        String seed = new String(Files.readAllBytes(dataDir.resolve("seed.json")), UTF_8);
        api = new Api(this, new JsonParser().parse(seed).getAsJsonObject());
        http.createContext("/api/", this::handleApi);
        http.createContext("/photos/", this::handlePhoto);
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() { http.stop(0); }

    String photoUrl(String file) { return "http://" + http.getAddress().getHostString() + ":" + port() + "/photos/" + file; }

    public static void main(String[] args) {
        System.out.println(start(Integer.getInteger("server.port", 8080)).baseUrl());
    }

    private void handleApi(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject out;
        try {
            Map<String, byte[]> files = new HashMap<>();
            JsonObject p = params(ex, files);
            out = api.handle(ex.getRequestURI().getPath().substring(5), p, files.get("photo"));
        } catch (Api.Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 400;
            out = Api.obj("error_message", "Permintaan tidak valid");
        }
        send(ex, code, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
    }

    private void handlePhoto(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(8);
        byte[] b = api.uploads.get(name);
        Path f = dataDir.resolve("photos").resolve(name);
        if (b == null && !name.contains("/") && Files.isRegularFile(f)) b = Files.readAllBytes(f);
        if (b == null) send(ex, 404, "application/json", "{\"error_message\":\"Foto tidak ditemukan\"}".getBytes(UTF_8));
        else send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", b);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static JsonObject params(HttpExchange ex, Map<String, byte[]> files) throws IOException {
        JsonObject p = new JsonObject();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) put(p, kv);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (body.length == 0) return p;
        if (type.startsWith("multipart/")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), p, files);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String kv : new String(body, UTF_8).split("&")) put(p, kv);
        } else {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(new String(body, UTF_8)).getAsJsonObject().entrySet())
                p.add(e.getKey(), e.getValue());
        }
        return p;
    }

    private static void put(JsonObject p, String kv) throws IOException {
        int i = kv.indexOf('=');
        if (i > 0) p.addProperty(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
    }

    private static void multipart(byte[] body, String boundary, JsonObject p, Map<String, byte[]> files) {
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String value = part.substring(h + 4);
            byte[] bytes = (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) files.put(m.group(1), bytes);
            else p.addProperty(m.group(1), new String(bytes, UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
