// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
// that answers the calls of network/HttpRequestInterface from the state held in Store.
// Each area registers its routes in its own class (a static routes() method, called in listen()).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    public interface Handler {
        /** Returns the reply's data (null for none); throws Fail for an error reply. */
        Object handle(Req req) throws Exception;
    }

    /** An error reply {code, msg}. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final Gson GSON = new Gson();
    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static String host;
    private static String rootUrl;

    /**
     * Starts the server once (once per class loader: each Robolectric sandbox gets its own) and, on
     * every call, points the system property examaia.root_url, which HttpRequestUtil reads, at it
     * (and examaia.web_url, which AboutUsFragment reads, at the pages under /files/), so that the
     * sandbox that calls it talks to its own server; returns the root url.
     */
    public static synchronized String start() {
        if (rootUrl == null) {
            listen();
        }
        System.setProperty("examaia.root_url", rootUrl);
        System.setProperty("examaia.web_url", host + "/files/");
        return rootUrl;
    }

    private static void listen() {
        try {
            AccountApi.routes();
            StudentApi.routes();
            SongApi.routes();
            PaperApi.routes();
            HelpApi.routes();
            TeacherClassApi.routes();
            ExerciseApi.routes();
            BackClassApi.routes();
            PayApi.routes();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Backend::serve);
            // started from a daemon thread, whose daemon flag the server's dispatcher thread
            // inherits, so the server never keeps the JVM alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            host = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        rootUrl = host + "/child/";
    }

    /** Registers a call; path as in HttpRequestInterface (under /child/), {name} matches one segment. */
    public static void get(String path, Handler handler) {
        routes.put("GET " + path, handler);
    }

    public static void post(String path, Handler handler) {
        routes.put("POST " + path, handler);
    }

    public static void put(String path, Handler handler) {
        routes.put("PUT " + path, handler);
    }

    public static Fail fail(String msg) {
        return new Fail(400, msg);
    }

    /** The url under which GET /files/ serves a file that Store holds. */
    public static String fileUrl(String name) {
        return host + "/files/" + name;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A JSON object from key, value pairs, in that order. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** One page of a list as {total, items}; pageNum counts from 1. */
    public static Map<String, Object> page(List<?> list, int pageNum, int pageSize) {
        int from = Math.min(list.size(), Math.max(0, (pageNum - 1) * pageSize));
        int to = Math.min(list.size(), from + pageSize);
        return map("total", list.size(), "items", new ArrayList<>(list.subList(from, to)));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] file = Store.file(path.substring("/files/".length()));
                String type = URLConnection.guessContentTypeFromName(path);
                send(exchange, file == null ? 404 : 200, type == null ? "application/octet-stream" : type, file);
                return;
            }
            Map<String, Object> reply;
            try {
                Req req = new Req(exchange);
                Handler handler = match(exchange.getRequestMethod(), path.startsWith("/child/") ? path.substring(7) : path, req);
                if (handler == null) {
                    throw new Fail(404, "no such call: " + exchange.getRequestMethod() + " " + path);
                }
                Object data;
                synchronized (Store.class) {
                    data = handler.handle(req);
                }
                reply = map("code", 200, "msg", "success", "data", data);
            } catch (Fail f) {
                reply = map("code", f.code, "msg", f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                reply = map("code", 500, "msg", e.toString());
            }
            send(exchange, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Handler match(String method, String path, Req req) {
        String[] segments = path.split("/", -1);
        for (Map.Entry<String, Handler> route : routes.entrySet()) {
            String[] key = route.getKey().split(" ", 2);
            String[] pattern = key[1].split("/", -1);
            if (!key[0].equals(method) || pattern.length != segments.length) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            boolean same = true;
            for (int i = 0; i < pattern.length && same; i++) {
                if (pattern[i].startsWith("{") && pattern[i].endsWith("}")) {
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), segments[i]);
                } else {
                    same = pattern[i].equals(segments[i]);
                }
            }
            if (same) {
                req.pathParams.putAll(params);
                return route.getValue();
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A file part of a multipart request. */
    public static class Part {
        public final String name;
        public final String fileName;
        public final byte[] bytes;

        Part(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One request: its parameters (query, form, multipart fields or JSON body), files and caller. */
    public static class Req {
        final Map<String, String> pathParams = new HashMap<>();
        private final Map<String, String> params = new HashMap<>();
        private final List<Part> files = new ArrayList<>();
        private final String body;
        private final String token;

        Req(HttpExchange exchange) throws IOException {
            token = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] bytes = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            body = new String(bytes, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/")) {
                readParts(bytes, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                readForm(body);
            } else if (body.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    if (!e.getValue().isJsonNull()) {
                        params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
            }
            readForm(exchange.getRequestURI().getRawQuery());
        }

        /** A parameter sent in the query, a form, a multipart field or a JSON body's top level; null if absent. */
        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int otherwise) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? otherwise : (int) Double.parseDouble(value);
        }

        /** A {name} segment of the route's path. */
        public String path(String name) {
            return pathParams.get(name);
        }

        /** The JSON body read as the given type. */
        public <T> T body(Class<T> type) {
            return GSON.fromJson(body, type);
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The first file of a multipart request; fails when none was sent. */
        public Part file() {
            if (files.isEmpty()) {
                throw fail("没有上传文件");
            }
            return files.get(0);
        }

        /** The user whose token came in the Authorization header; an unknown token gives a 401 reply. */
        public Store.User user() {
            Store.User user = Store.userByToken(token);
            if (user == null) {
                throw new Fail(401, "登录超时");
            }
            return user;
        }

        private void readForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private void readParts(byte[] bytes, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(bytes, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length + 2;
                int next = indexOf(bytes, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(bytes, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(bytes, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    files.add(new Part(name, fileName, content));
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static String attribute(String head, String name) {
            Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] bytes, byte[] part, int from) {
            for (int i = from; i <= bytes.length - part.length; i++) {
                int j = 0;
                while (j < part.length && bytes[i + j] == part[j]) {
                    j++;
                }
                if (j == part.length) {
                    return i;
                }
            }
            return -1;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
