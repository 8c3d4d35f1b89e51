package com.quararex.lib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test HTTP server on 127.0.0.1. The JVM's http.proxyHost/http.proxyPort point at it, so the
 * code's own URLs (any host) reach it unchanged. Every request is recorded before it is answered.
 */
public class LocalHttpServer implements AutoCloseable {

    /** One request as the server saw it. */
    public static class Request {
        public String method, path, query, range;
        public byte[] body;
    }

    public interface Handler {
        void handle(HttpExchange ex, Request req) throws Exception;
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalHttpServer(Handler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            Request req = new Request();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            req.query = ex.getRequestURI().getRawQuery();
            req.range = ex.getRequestHeaders().getFirst("Range");
            req.body = ex.getRequestBody().readAllBytes();
            requests.add(req);
            try {
                handler.handle(ex, req);
            } catch (Exception e) {
                send(ex, 599, e.toString().getBytes());
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Serves data, honouring a "bytes=N-" Range header with 206 or 416. */
    public static void sendFile(HttpExchange ex, Request req, byte[] data) throws IOException {
        if (req.range == null) {
            send(ex, 200, data);
            return;
        }
        int from = Integer.parseInt(req.range.replaceAll("bytes=(\\d+)-", "$1"));
        if (from >= data.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        byte[] rest = new byte[data.length - from];
        System.arraycopy(data, from, rest, 0, rest.length);
        send(ex, 206, rest);
    }

    /** Runs what is due on the main looper until cond holds (10 s at most); the clock stays put. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Queues the task as the program does, lets the pump make a pass, waits for its callback. */
    public static <T> T runQueued(BaseAsyncTask task, List<T> results) throws InterruptedException {
        int n = results.size();
        TaskManager.addTask(task, null, false);
        SNBaseLib.getInstance().init();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> results.size() > n);
        return results.get(n);
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
