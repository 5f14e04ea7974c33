/*
 * Stand-in for the app's own backend (the REST API that lib/model/api/RestabilityAPI,
 * MiladorAPIExecutor, OkFileDownloader/OkFileUploader and apiService/AppService talk to), which
 * can't be had. A small HTTP server on 127.0.0.1 with its state in memory, seeded from seed.json
 * in this folder. The endpoints live in the *Area files, one per area; Files serves the URLs that
 * the answers hand out (images, previews, product zips).
 *
 * In a test:   ApiStandIn server = ApiStandIn.start();   ...   server.stop();
 * start() also sets the system property api.base.url, which MusicPlayAlongAPIServer reads.
 * From a shell (port 0 or none = a free one):
 *   mvn -q -o compile exec:java -Dexec.mainClass=server.ApiStandIn -Dexec.classpathScope=compile -Dapi.port=8080
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiStandIn {
    /** The setting that points the app at a server: the API base URL, ending in '/'. */
    public static final String BASE_PROPERTY = "api.base.url";

    /** One endpoint: returns the reply's data, or throws Call.Fail for an error reply. */
    public interface Handler {
        Object handle(Call call) throws Call.Fail;
    }

    /** The endpoints of the server, by path (case is ignored, no leading '/', as the app sends it). */
    public static final class Routes {
        private final Map<String, Handler> byPath = new HashMap<>();

        public void post(String path, Handler handler) {
            byPath.put(key(path), handler);
        }

        /** The same handler under more paths (an R.string.api_* path beside an AppService path). */
        public void post(Handler handler, String... paths) {
            for (String p : paths) post(p, handler);
        }

        Handler get(String path) {
            return byPath.get(key(path));
        }

        private static String key(String path) {
            String p = path.startsWith("/") ? path.substring(1) : path;
            return p.toLowerCase(Locale.ROOT);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Routes routes = new Routes();
    private volatile State state;
    private final String url;

    private ApiStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        state = State.load(url);
        SystemArea.register(routes);
        MemberArea.register(routes);
        CatalogArea.register(routes);
        LibraryArea.register(routes);
        PaymentArea.register(routes);
        SocialArea.register(routes);
        http.createContext("/", this::serve);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with fresh state on a free port and points the app at it. */
    public static ApiStandIn start() {
        return start(0);
    }

    public static ApiStandIn start(int port) {
        try {
            ApiStandIn server = new ApiStandIn(port);
            System.setProperty(BASE_PROPERTY, server.url());
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in can't start", e);
        }
    }

    /** The base URL, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (url.equals(System.getProperty(BASE_PROPERTY))) System.clearProperty(BASE_PROPERTY);
    }

    /** The server's state, for a test that needs more than the calls below. */
    public State state() {
        return state;
    }

    /** Drops every change and goes back to the seed. */
    public synchronized void reset() {
        state = State.load(url);
    }

    // ---- calls for tests (no endpoint leads here) ----

    /** Marks a credit order paid, as the payment provider's notice would: the member gets its credits. */
    public boolean markOrderPaid(String orderNo) {
        synchronized (state) {
            return state.payOrder(orderNo);
        }
    }

    /** A member's credit balance. */
    public int credits(String memberNo) {
        synchronized (state) {
            JsonObject m = state.members.get(memberNo);
            return m == null ? 0 : m.get("Credits").getAsInt();
        }
    }

    /** The last verify code issued for a phone number or email (the SMS or mail the user would get). */
    public String verifyCode(String account) {
        synchronized (state) {
            return state.verifyCodes.get(account);
        }
    }

    /**
     * Signs a member in as the sign-in endpoints do and returns the AccessToken, for a test that
     * starts from a signed-in member (store it where the app keeps its token).
     */
    public String token(String memberNo) {
        synchronized (state) {
            JsonObject m = state.members.get(memberNo);
            return m == null ? null : State.str(state.signIn(m, "", ""), "TokenID");
        }
    }

    /** The last order created by a member, or null: its fields as the server keeps them. */
    public JsonObject lastOrder(String memberNo) {
        synchronized (state) {
            JsonObject last = null;
            for (JsonObject o : state.orders.values()) {
                if (memberNo.equals(State.str(o, "MemberNo"))) last = o;
            }
            return last == null ? null : last.deepCopy();
        }
    }

    // ---- dispatch ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/" + Files.PREFIX)) {
                Files.serve(ex, state);
                return;
            }
            Handler h = routes.get(path);
            if (h == null) {
                System.err.println("api stand-in: no endpoint for " + ex.getRequestMethod() + " " + path);
                Call.send(ex, 404, "text/plain", ("no endpoint " + path).getBytes("UTF-8"));
                return;
            }
            State s = state;
            Call call = new Call(ex, s);
            JsonElement reply;
            synchronized (s) {
                reply = call.run(h);
            }
            Call.send(ex, 200, "application/json; charset=utf-8", s.absolute(reply).toString().getBytes("UTF-8"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Call.send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ApiStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 0));
        System.out.println("API stand-in at " + server.url() + "  (pass -D" + BASE_PROPERTY + "=" + server.url() + " to the app)");
        Thread.currentThread().join();
    }
}
