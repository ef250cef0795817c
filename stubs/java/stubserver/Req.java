/*
 * Replacement of the app's servers (stubs/): one HTTP request to the stub server, with its path,
 * query and body, and the ways to answer it: JSON, bytes, or an error in the shape the app's
 * BaseNetManager reads ({"message", "errors"}).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Req {
    /** Ends a request with an HTTP error code and message. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final HttpExchange ex;
    final String method;
    final String path;
    private final Map<String, List<String>> query = new HashMap<>();
    private byte[] body;

    Req(HttpExchange ex) {
        this.ex = ex;
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The decoded path parts after a prefix. */
    String[] segments(String prefix) {
        List<String> parts = new ArrayList<>();
        for (String p : path.substring(prefix.length()).split("/")) if (!p.isEmpty()) parts.add(decode(p));
        return parts.toArray(new String[0]);
    }

    /** First value of a query parameter; null when absent or empty. */
    String q(String name) {
        List<String> list = query.get(name);
        return list == null || list.get(0).isEmpty() ? null : list.get(0);
    }

    /** All numbers of a parameter, repeated or comma-joined; other text (e.g. "null") is skipped. */
    List<Long> ids(String name) {
        List<Long> ids = new ArrayList<>();
        for (String value : query.containsKey(name) ? query.get(name) : new ArrayList<String>())
            for (String part : value.split(","))
                if (part.trim().matches("-?\\d+")) ids.add(Long.parseLong(part.trim()));
        return ids;
    }

    Long num(String name) {
        Double d = dbl(name);
        return d == null ? null : d.longValue();
    }

    Double dbl(String name) {
        try {
            return q(name) == null ? null : Double.valueOf(q(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Boolean bool(String name) {
        return q(name) == null ? null : Boolean.valueOf(q(name));
    }

    int integer(String name, int def) {
        Long v = num(name);
        return v == null || v < 1 ? def : v.intValue();
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            body = out.toByteArray();
        }
        return body;
    }

    /** The body as a JSON object; an empty body gives an empty object. */
    JsonObject json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "The body is not a JSON object");
        }
    }

    void send(int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    void json(int code, JsonElement reply) throws IOException {
        // Gson leaves out null members.
        send(code, "application/json; charset=utf-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    void error(int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        JsonArray errors = new JsonArray();
        errors.add(message);
        o.addProperty("message", message);
        o.add("errors", errors);
        json(code, o);
    }
}
