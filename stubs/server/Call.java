/*
 * Part of the stand-in for the app's backend (see ApiStandIn): one request as an endpoint sees it
 * (JSON, form or multipart body, the AccessToken header, the signed-in member) and the reply in the
 * app's envelope (lib/model/api/PackedData: status "0" = success, data, exception list of
 * Key/Value pairs, replaceString).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Call {
    /** Status the app reads as "token no longer valid" (PackedData.RESULT_UNAVAILABLE_TOKENID). */
    public static final String TOKEN_INVALID = "9";

    /** An error reply: status code (from the error code list of the data file), pairs, words. */
    public static final class Fail extends Exception {
        final String status;
        final JsonArray pairs = new JsonArray();
        final JsonArray words = new JsonArray();

        public Fail(String status) {
            super(status);
            this.status = status;
        }

        /** Adds a Key/Value pair to the reply's exception list (the app reads extra.get(0).getValue()). */
        public Fail pair(String key, String value) {
            JsonObject p = new JsonObject();
            p.addProperty("Key", key);
            p.addProperty("Value", value);
            pairs.add(p);
            return this;
        }

        /** Adds a word for the message's {0}/{1} placeholders (replaceString). */
        public Fail word(String word) {
            words.add(word);
            return this;
        }
    }

    /** What a handler returns to answer with a body that is not the envelope (a bare JSON value). */
    public static final class Raw {
        final JsonElement body;

        public Raw(JsonElement body) {
            this.body = body;
        }
    }

    private final HttpExchange exchange;
    private final State state;
    private final JsonObject body;
    private final JsonElement raw;
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    Call(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        byte[] bytes = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        JsonElement parsed = JsonNull.INSTANCE;
        JsonObject fields = new JsonObject();
        if (type.startsWith("multipart/")) {
            parseMultipart(bytes, type, fields);
        } else if (text.startsWith("{") || text.startsWith("[") || text.startsWith("\"")) {
            parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) fields = parsed.getAsJsonObject();
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.addProperty(k, v);
            }
        }
        raw = parsed.isJsonNull() ? fields : parsed;
        body = fields;
    }

    // ---- the request ----

    public State state() {
        return state;
    }

    /** The body's fields (JSON object, or form fields as strings). */
    public JsonObject body() {
        return body;
    }

    /** The body as sent, when it is not an object (a JSON array or string). */
    public JsonElement raw() {
        return raw;
    }

    /** A body field as text ("" when absent); a dotted name reads into nested objects: "Phone.VerifyCode". */
    public String str(String name) {
        JsonElement e = field(name);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public int integer(String name, int fallback) {
        try {
            return Integer.parseInt(str(name).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public JsonElement field(String name) {
        JsonElement e = body;
        for (String part : name.split("\\.")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(part);
        }
        return e;
    }

    /** A required body field; refused with the "missing parameter" code when empty. */
    public String need(String name) throws Fail {
        String v = str(name);
        if (v.isEmpty()) throw new Fail(State.E_PARAMETER).word(name);
        return v;
    }

    public String header(String name) {
        String v = exchange.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** An uploaded file of a multipart body, by part name (OkFileUploader sends "UploadedImage"). */
    public byte[] file(String part) {
        return files.get(part);
    }

    public Map<String, byte[]> files() {
        return files;
    }

    /** The member whose token came in the AccessToken header, or null. */
    public JsonObject memberOrNull() {
        String no = state.tokens.get(header("AccessToken"));
        return no == null ? null : state.members.get(no);
    }

    /** The signed-in member; a missing or unknown token is refused with status 9. */
    public JsonObject member() throws Fail {
        JsonObject m = memberOrNull();
        if (m == null) throw new Fail(TOKEN_INVALID);
        return m;
    }

    public String memberNo() throws Fail {
        return member().get("MemberNo").getAsString();
    }

    // ---- the reply ----

    JsonElement run(ApiStandIn.Handler h) {
        JsonObject reply = new JsonObject();
        try {
            Object data = h.handle(this);
            if (data instanceof Raw) return ((Raw) data).body;
            reply.addProperty("status", "0");
            reply.add("data", json(data));
            reply.add("exception", new JsonArray());
            reply.add("replaceString", new JsonArray());
        } catch (Fail f) {
            reply.addProperty("status", f.status);
            // no data: the app parses data into the endpoint's own type, and the message comes
            // from its error code table (ErrorUtils).
            reply.add("exception", f.pairs);
            reply.add("replaceString", f.words);
        }
        return reply;
    }

    /** Turns what a handler returns into JSON: JsonElement as is, strings, numbers, booleans, null. */
    static JsonElement json(Object data) {
        if (data == null) return JsonNull.INSTANCE;
        if (data instanceof JsonElement) return ((JsonElement) data).deepCopy();
        if (data instanceof Number) return new JsonPrimitive((Number) data);
        if (data instanceof Boolean) return new JsonPrimitive((Boolean) data);
        return new JsonPrimitive(String.valueOf(data));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void parseMultipart(byte[] bytes, String type, JsonObject fields) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(bytes, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > bytes.length || (bytes[start] == '-' && bytes[start + 1] == '-')) break;
            int headEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(bytes, delim, headEnd < 0 ? start : headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = new String(bytes, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(bytes, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content);
                } else {
                    fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) i = head.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + name.length() + 3;
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
