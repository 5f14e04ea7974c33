/*
 * Tests the REST client builder against a real local HTTP server under Robolectric. Before each
 * test, a JDK HttpServer on a free port serves two endpoints. One records the AppType header and
 * the request body and replies with a success JSON; the other always replies 404 with a status
 * body. The tests check that a built client applies its interceptors, serializes the body with
 * Gson and parses the reply. They also check that the error helper maps HTTP errors, refused
 * connections and status-carrying exceptions onto its status codes.
 */
package com.gartetor.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;
import retrofit2.http.Body;
import retrofit2.http.POST;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    interface Echo {
        @POST("api/echo")
        Observable<Map<String, Object>> echo(@Body Map<String, String> body);
    }

    private HttpServer server;
    /**
     * Atomic references carry what the server thread saw back to the test thread, which reads them
     * after the blocking call returns.
     */
    private final AtomicReference<String> seenHeader = new AtomicReference<>();
    private final AtomicReference<String> seenBody = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; client builds its base URL from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/echo", exchange -> {
            seenHeader.set(exchange.getRequestHeaders().getFirst("AppType"));
            seenBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"status\":\"0\",\"data\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/missing/api/echo", exchange -> {
            byte[] reply = "{\"status\":\"404\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The base URL has to end in a slash for the relative path api/echo to resolve; the path
     * argument selects which server context is hit.
     */
    private Echo client(String path) {
        // The interceptor adds the header that the first test expects the server to receive.
        return new NetworkUtils().getClientUtil()
                .buildRestAdapter("http://127.0.0.1:" + server.getAddress().getPort() + path, 5, new Gson(), true,
                        RuntimeEnvironment.getApplication())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().addHeader("AppType", "2").build()))
                .timeoutInSeconds(5)
                .build()
                .create(Echo.class);
    }

    @Test
    public void aRequestThroughTheBuiltClientCarriesItsInterceptorsAndIsParsed() {
        Map<String, Object> reply = client("/").echo(Collections.singletonMap("Account", "a@b.example"))
                .toBlocking().first();

        assertEquals("0", reply.get("status"));
        assertEquals("2", seenHeader.get());
        assertEquals("{\"Account\":\"a@b.example\"}", seenBody.get());
    }

    @Test
    public void failuresAreMappedToUnifiedStatusCodes() {
        NetworkingErrorUtil errors = DaggerNetworkUtilsComponent.create().getNetworkingErrorUtil();

        // materialize turns the error into a notification, so the throwable can be read without
        // the blocking call throwing.
        Throwable notFound = client("/missing/").echo(Collections.<String, String>emptyMap())
                .materialize().toBlocking().first().getThrowable();
        assertTrue(notFound instanceof HttpException);
        assertEquals(404, errors.getErrorStatusCode(notFound));
        assertFalse(errors.isConnectivityError(notFound));
        assertEquals("404", errors.getResponse(notFound, Map.class).get().get("status"));

        int port = server.getAddress().getPort();
        // Stopping the server before this call makes the connection be refused, which produces a
        // network error instead of an HTTP one.
        server.stop(0);
        Throwable refused = new NetworkUtils().getClientUtil()
                .buildRestAdapter("http://127.0.0.1:" + port + "/", 0, new Gson(), true, null)
                .build().create(Echo.class).echo(Collections.<String, String>emptyMap())
                .materialize().toBlocking().first().getThrowable();
        assertEquals(StatusCodes.ERROR_RETROFIT_NETWORK, errors.getErrorStatusCode(refused));
        assertTrue(errors.isConnectivityError(refused));
        assertEquals(StatusCodes.ERROR_POLL_TIMEOUT,
                errors.getErrorStatusCode(new StatusCarryingException(StatusCodes.ERROR_POLL_TIMEOUT, "poll")));
    }
}
