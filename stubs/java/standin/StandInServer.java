package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers that the library names (search, routes, tiles, street view,
 * correction, statistics, key checks). One local HTTP server answers as each named host: the
 * library keeps its own addresses, and runs and tests reach this server through the JVM's
 * standard proxy setting ({@link #useAsProxy()}), which HttpURLConnection honours. Each host's
 * answers come from its handler in this package. An https address reaches the same handlers
 * through a tunnel (CONNECT) to a TLS server whose key and trust are the ones the JVM's standard
 * javax.net.ssl properties name (the test build makes them).
 */
public final class StandInServer implements AutoCloseable {
    private final HttpServer server;
    private final HttpsServer tls;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    /** The port the proxy setting names, in front of the server (see {@link #relay}). */
    private final ServerSocket front;
    private final ExecutorService relays = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stand-in relay");
        thread.setDaemon(true);
        return thread;
    });

    private StandInServer(HttpServer server, HttpsServer tls) throws IOException {
        this.server = server;
        this.tls = tls;
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        relays.execute(() -> {
            try {
                while (true) {
                    Socket client = front.accept();
                    relays.execute(() -> relay(client));
                }
            } catch (IOException closed) {
                // the server was closed
            }
        });
    }

    /**
     * Passes one connection on to the server as a single request. A URL without a path reaches a
     * proxy as "http://host", which the JDK's server does not take: its path is made "/". A
     * CONNECT (https) is answered and then tunnelled to the TLS server.
     */
    private void relay(Socket client) {
        try (Socket in = client) {
            InputStream request = in.getInputStream();
            String[] parts = readLine(request).trim().split(" ", 3);
            boolean tunnel = parts[0].equals("CONNECT");
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), (tunnel ? tls : server).getAddress().getPort())) {
                OutputStream out = back.getOutputStream();
                if (tunnel) {
                    while (!readLine(request).trim().isEmpty()) {
                        // the CONNECT request's headers
                    }
                    in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    if (parts.length == 3) {
                        // A '|' (the statistics report has them) is taken by servers, not by the JDK's.
                        parts[1] = parts[1].replaceFirst("^(\\w+://[^/?]+)(?=\\?|$)", "$1/").replace("|", "%7C");
                    }
                    out.write((String.join(" ", parts) + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                relays.execute(() -> {
                    try {
                        request.transferTo(out);
                    } catch (IOException ended) {
                        // the reply was sent and the connection closed
                    }
                });
                back.getInputStream().transferTo(in.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }

    /** Starts a server on a free loopback port. */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        StandInServer standIn = new StandInServer(http, https);
        for (HttpServer each : new HttpServer[] {http, https}) {
            each.createContext("/", standIn::dispatch);
            each.start();
        }
        return standIn;
    }

    /**
     * Answers as the given host. A name that starts with "." answers for every host under it.
     */
    public StandInServer host(String name, HttpHandler handler) {
        hosts.put(name, handler);
        return this;
    }

    /** Points the JVM's HTTP and HTTPS proxy settings at this server. */
    public StandInServer useAsProxy() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", Integer.toString(front.getLocalPort()));
        }
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        for (String scheme : new String[] {"http", "https"}) {
            if (Integer.toString(front.getLocalPort()).equals(System.getProperty(scheme + ".proxyPort"))) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        try {
            front.close();
        } catch (IOException ignored) {
            // closed already
        }
        relays.shutdown();
        server.stop(0);
        tls.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            HttpHandler handler = handlerFor(hostOf(exchange));
            if (handler == null) {
                reply(exchange, 404, "no such host");
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private HttpHandler handlerFor(String host) {
        if (host == null) {
            return null;
        }
        HttpHandler handler = hosts.get(host);
        for (int dot = host.indexOf('.'); handler == null && dot >= 0; dot = host.indexOf('.', dot + 1)) {
            handler = hosts.get(host.substring(dot));
        }
        return handler;
    }

    /** The host asked for: from the absolute URI a proxy is sent, else from the Host header. */
    static String hostOf(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && host.indexOf(':') > 0) {
                host = host.substring(0, host.indexOf(':'));
            }
        }
        return host;
    }

    /** The handler, answering only a request that came over TLS; a plain one gets 403. */
    public static HttpHandler tlsOnly(HttpHandler handler) {
        return exchange -> {
            if (exchange instanceof HttpsExchange) {
                handler.handle(exchange);
            } else {
                reply(exchange, 403, "");
            }
        };
    }

    /** Sends a whole reply with the given status. */
    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
