/*
 * Runs an HTTP server on the loopback address at a port the OS picks, for the browser tests to
 * fetch from. A test registers an answer per path with page() or answer(), and url() builds the
 * matching absolute address. The handler records each request before it sleeps for delay and
 * replies, so a request is counted even if the browser drops the connection. to() then filters
 * that record by path, ignoring the query.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A web server on 127.0.0.1 that serves the answers a test puts in it and records every request. */
final class Server implements HttpHandler {
    /**
     * This is the XML prolog, the XHTML-MP doctype and the opening html tag that page() puts in
     * front of each page; page() supplies the closing tag.
     */
    static final String XHTML = "<?xml version=\"1.0\"?>\n<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" "
            + "\"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">";

    /** One request: method, path with query, headers and body. */
    static final class Request {
        /**
         * cookie and type hold the first Cookie and Content-Type request headers, or null when a
         * header is absent.
         */
        String method, uri, cookie, type;
        byte[] body;
    }

    /**
     * Handler threads add to this list while the test thread reads it, so it is synchronized. to()
     * also locks it while iterating, as synchronizedList requires for iteration.
     */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    /** Milliseconds every answer waits before it is sent. */
    volatile long delay;
    /**
     * Keyed by path without the query. Each value is {Integer status, content type, body bytes,
     * one extra "Name: value" header or null}. A later answer for the same path replaces the
     * earlier one.
     */
    private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    private final HttpServer http;

    Server() throws Exception {
        // Port 0 lets the OS choose a free port; url() reads the bound port back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context makes every path reach handle().
        http.createContext("/", this);
        http.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** An XHTML-MP page with this title and body. */
    Server page(String path, String title, String body) {
        // For example, page("/2", "Chapter 2", "<p>two</p>") answers /2 with status 200 and a
        // document whose title is Chapter 2.
        return answer(path, 200, "application/xhtml+xml; charset=utf-8", (XHTML + "<head><title>" + title + "</title></head><body>" + body
                + "</body></html>").getBytes(), null);
    }

    /**
     * Returns this so registrations can be chained.
     */
    Server answer(String path, int status, String type, byte[] body, String header) {
        answers.put(path, new Object[] { status, type, body, header });
        return this;
    }

    void stop() {
        // A delay of 0 stops the server without waiting for exchanges that are still open.
        http.stop(0);
    }

    public void handle(HttpExchange x) {
        try {
            // The request is recorded first, before the delay and before the answer, so tests can
            // count it while the reply is still pending or after it fails.
            Request r = new Request();
            r.method = x.getRequestMethod();
            r.uri = x.getRequestURI().toString();
            r.cookie = x.getRequestHeaders().getFirst("Cookie");
            r.type = x.getRequestHeaders().getFirst("Content-Type");
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                data.write(b);
            }
            r.body = data.toByteArray();
            requests.add(r);
            // The delay applies to every path, including unanswered ones. WindowTest sets 1500 ms
            // so that a window is still loading when the test switches to it.
            Thread.sleep(delay);
            // The lookup uses only the path, so a request for "/find?q=..." gets the answer
            // registered for "/find".
            Object[] a = answers.get(x.getRequestURI().getPath());
            if (a == null) {
                // A length of -1 sends the status with no body.
                x.sendResponseHeaders(404, -1);
            } else {
                x.getResponseHeaders().set("Content-Type", (String) a[1]);
                if (a[3] != null) {
                    // Limit 2 splits at the first ": " only, so a value that itself contains ": "
                    // stays whole.
                    String[] header = ((String) a[3]).split(": ", 2);
                    x.getResponseHeaders().add(header[0], header[1]);
                }
                byte[] body = (byte[]) a[2];
                // An empty body gives length 0, which HttpServer treats as a chunked response of
                // unknown length rather than no body. The /stats answers in PreloadTest take this
                // path.
                x.sendResponseHeaders((Integer) a[0], body.length);
                OutputStream out = x.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (Exception e) {
            // the browser closed the connection (Stop)
        } finally {
            // The exchange is closed in every case, including after a failure while reading or
            // writing.
            x.close();
        }
    }

    /** Requests whose path (without the query) is this one. */
    List<Request> to(String path) {
        // The matches are copied out, so callers can iterate without holding the lock; later
        // requests do not appear in the returned list.
        List<Request> result = new ArrayList<Request>();
        synchronized (requests) {
            for (Request r : requests) {
                // Everything from the first "?" is dropped and the rest must match exactly, so
                // "/2" does not match "/20".
                if (r.uri.split("\\?")[0].equals(path)) {
                    result.add(r);
                }
            }
        }
        return result;
    }
}
