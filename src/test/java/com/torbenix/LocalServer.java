/*
 * Serves canned HTTP responses to tests from a real local socket. Each request is recorded, then
 * its handler waits on gate; only after that latch opens does it pick the body, from answer while
 * files is empty, else from files by exact path. The public volatile fields let a test thread
 * change behaviour while handler threads read it.
 */
package com.torbenix;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An HTTP server on 127.0.0.1 for the tests: records each request, answers the bytes put under its
 * path (404 for other paths once any are put) with the given status, after the gate opens.
 */
public class LocalServer implements AutoCloseable {
    /**
     * Recorded before waiting on gate, so a test can see a request arrived while its answer is
     * still held.
     */
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile int status = 200;
    public volatile byte[] answer = "ok".getBytes();
    /**
     * Count 0 lets requests through at once; a handler reads gate only when it reaches await, so
     * swapping in a new latch holds later requests only.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);
    private final HttpServer server;

    public static class Request {
        public final String method;
        public final URI uri;
        public final byte[] body;

        Request(String method, URI uri, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestBody().readAllBytes()));
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = files.isEmpty() ? answer : files.get(path);
            // A length of -1 sends no body, so an empty or missing body is not sent chunked.
            exchange.sendResponseHeaders(body == null ? 404 : status, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            } catch (IOException ignored) {
            }
            exchange.close();
        });
        // A thread per exchange keeps one request held on gate from blocking later ones.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // The gate opens first so held handlers can answer before stop(0) shuts the server down.
        gate.countDown();
        server.stop(0);
    }
}
