/*
 * Part of the stand-in for the app's backend (see ApiStandIn): the files that its answers hand out
 * as URLs (what the real backend's file hosts serve): files/img/<name>.png placeholder images
 * (covers, banners, icons, avatars), files/audio/<name>.mp3 short previews, files/zip/<ProductID>.zip
 * product files (ProductZip; only with the key that a download endpoint handed out),
 * files/upload/<id> what members uploaded. GET and HEAD; a Range
 * request gets 206 with that part, as the multi-thread downloader asks for it.
 */
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Files {
    /** Every URL of a file starts with this, after the base URL. */
    public static final String PREFIX = "files/";

    /** Built zips by state and product, so every range of one download comes from the same bytes. */
    private static final Map<String, byte[]> ZIPS = new ConcurrentHashMap<>();
    /** Uploaded files by id (files/upload/<id>). */
    static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    private Files() {
    }

    /** The zip of a product as the download endpoints hand it out. */
    public static String zipPath(String productId) {
        return PREFIX + "zip/" + productId + ".zip";
    }

    static void serve(HttpExchange ex, State state) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1 + PREFIX.length());
        byte[] body;
        String type;
        if (path.startsWith("zip/") && path.endsWith(".zip")) {
            String id = path.substring(4, path.length() - 4);
            String query = ex.getRequestURI().getQuery();
            String key = query != null && query.startsWith("k=") ? query.substring(2) : "";
            JsonObject p;
            JsonObject grant;
            synchronized (state) {
                p = state.products.get(id);
                grant = state.table("zipKeys").get(key);
            }
            // only a URL that a download endpoint handed out for this product opens it
            if (p == null || grant == null || !id.equals(State.str(grant, "ProductID"))) {
                Call.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            body = ZIPS.computeIfAbsent(System.identityHashCode(state) + "/" + id, k -> ProductZip.build(p));
            type = "application/zip";
        } else if (path.startsWith("img/")) {
            boolean page = path.contains("page");
            body = ProductZip.png(page ? 595 : 240, page ? 842 : 240, ProductZip.colour(path));
            type = "image/png";
        } else if (path.startsWith("audio/")) {
            body = ProductZip.silentMp3(5);
            type = "audio/mpeg";
        } else if (path.startsWith("upload/") && UPLOADS.containsKey(path.substring(7))) {
            body = UPLOADS.get(path.substring(7));
            type = path.endsWith(".png") ? "image/png" : "image/jpeg";
        } else {
            Call.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        sendRange(ex, type, body);
    }

    private static void sendRange(HttpExchange ex, String type, byte[] body) throws IOException {
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] fromTo = range.substring(6).trim().split("-", -1);
            try {
                if (fromTo[0].isEmpty()) {
                    from = Math.max(0, body.length - Integer.parseInt(fromTo[1]));
                } else {
                    from = Integer.parseInt(fromTo[0]);
                    if (!fromTo[1].isEmpty()) to = Math.min(to, Integer.parseInt(fromTo[1]));
                }
            } catch (NumberFormatException e) {
                from = body.length;
            }
            if (from > to || from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        }
    }
}
