/*
 * Runs HTTP requests through the app's startHttpRequest against a local HttpServer and checks what
 * reaches the delegate. Each test builds a Delegate, starts a request, optionally cancels it,
 * calls resume(), and reads the delegate's result as soon as resume() returns, so the assertions
 * depend on the delegate having been called by then. The server's contexts share two pieces of
 * state with the tests: the seen list, which /echo fills, and the release latch, which holds /slow
 * until tearDown.
 */
package com.dalredor.coffee;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.galdevik.link.Launch;

/** HTTP requests as the engine makes them: startHttpRequest, then resume(), against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private HttpServer server;
    /**
     * Holds every /slow reply until tearDown counts it down, so the timeout test can finish before
     * the server answers.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One entry per /echo request in the form "method token body"; it is synchronized because
     * handlers run on the cached pool's threads.
     */
    private final List<String> seen = new ArrayList<>();

    /** Stands for the engine's delegate. */
    static class Delegate extends NativeRequestDelegate {
        String result;
        HashMap<String, String> headers;

        @Override public void onProgress(float progress) {}
        @Override public void onDone(int status, HashMap<String, String> headers, byte[] data) {
            // Folds status and body into one string, e.g. status 200 with body "echo:hello" gives
            // "200 echo:hello".
            this.result = status + " " + new String(data, StandardCharsets.UTF_8);
            this.headers = headers;
        }
        /**
         * The error's enum name goes into the same field, so each test compares a single string
         * for success and failure alike.
         */
        @Override public void onError(NativeRequestError error, String reason) { result = error.name(); }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port; request() reads the chosen port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a /slow handler blocked on the latch from stalling the other
        // contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                // getFirst gives null when the header is absent, which would show as "null" in the
                // entry.
                seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Token") + " " + body);
            }
            ex.getResponseHeaders().add("X-Reply", "yes");
            reply(ex, 200, "echo:" + body);
        });
        server.createContext("/missing", ex -> reply(ex, 404, "not here"));
        // A null body makes reply() send length -1, so the 500 carries no body at all.
        server.createContext("/empty", ex -> reply(ex, 500, null));
        server.createContext("/slow", ex -> {
            try {
                // An interrupt is swallowed and "late" is still sent.
                release.await();
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, "late");
        });
        server.start();
        // Started here because request() and the tests reach the app through
        // Application.getNativeApplication().
        Launch.start();
    }

    @After
    public void tearDown() {
        // Counting down before stop lets a handler still waiting on /slow return instead of
        // holding its thread.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders, -1 means no body and 0 means chunked, so an empty string is
        // sent chunked while null sends nothing.
        ex.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Delegate request(String path, String method, String body, float timeout, boolean cancel) {
        HashMap<String, String> headers = new HashMap<>();
        // The token carries the method, e.g. "t-POST", so seen shows which request sent which
        // header.
        headers.put("X-Token", "t-" + method);
        Delegate delegate = new Delegate();
        NativeRequestHandle handle = Application.getNativeApplication().startHttpRequest(
                "http://127.0.0.1:" + server.getAddress().getPort() + path,
                new NativeRequestOptions(method, headers, body == null ? null : body.getBytes(StandardCharsets.UTF_8), timeout),
                delegate);
        // Cancelling before resume() is expected to end in ABORTED without the request ever
        // reaching the server.
        if (cancel) {
            handle.cancel();
        }
        handle.resume();
        return delegate;
    }

    @Test
    public void getAndPostReachOnDone() {
        Delegate get = request("/echo", "GET", null, 5f, false);
        assertEquals("200 echo:", get.result);
        // The header was sent as "X-Reply" but is read as "x-reply", so the delegate's map is
        // expected to have lowercase keys.
        assertEquals("yes", get.headers.get("x-reply"));
        assertEquals("200 echo:hello", request("/echo", "POST", "hello", 5f, false).result);
        // The GET entry ends in a space because its body is empty.
        assertEquals(List.of("GET t-GET ", "POST t-POST hello"), seen);
    }

    @Test
    public void errorRepliesReachOnDone() {
        assertEquals("404 not here", request("/missing", "GET", null, 5f, false).result);
        // An error reply without a body has no error stream.
        assertEquals("500 ", request("/empty", "GET", null, 5f, false).result);
    }

    @Test
    public void failuresReachOnError() {
        Delegate malformed = new Delegate();
        Application.getNativeApplication().startHttpRequest("not a url",
                new NativeRequestOptions("GET", null, null, 5f), malformed).resume();
        assertEquals("MALFORMED_URL", malformed.result);
        // A 0.2-second timeout against /slow, which cannot answer before tearDown, must end in
        // TIMEOUT.
        assertEquals("TIMEOUT", request("/slow", "GET", null, 0.2f, false).result);
        assertEquals("ABORTED", request("/echo", "GET", null, 5f, true).result);
        // None of the three failed requests reached /echo: the URL was malformed, /slow is a
        // different context, and the aborted one never left.
        assertEquals(List.of(), seen);
        // With the server stopped, the connection fails and the error is expected to map to
        // UNKNOWN.
        server.stop(0);
        assertEquals("UNKNOWN", request("/echo", "GET", null, 5f, false).result);
    }
}
