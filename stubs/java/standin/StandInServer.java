package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the library names (search, routes, tiles, street view,
 * correction, statistics, key checks). One local HTTP server answers as each named host: the
 * library keeps its own addresses, and runs and tests reach this server through the JVM's
 * standard proxy setting ({@link #useAsProxy()}), which HttpURLConnection honours. Each host's
 * answers come from its handler in this package.
 */
public final class StandInServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    /** The port the proxy setting names, in front of the server (see {@link #relay}). */
    private final ServerSocket front;
    private final ExecutorService relays = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "stand-in relay");
        thread.setDaemon(true);
        return thread;
    });

    private StandInServer(HttpServer server) throws IOException {
        this.server = server;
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
     * proxy as "http://host", which the JDK's server does not take: its path is made "/".
     */
    private void relay(Socket client) {
        try (Socket in = client; Socket back = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream request = in.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int c = request.read(); c != '\n' && c != -1; c = request.read()) {
                line.append((char) c);
            }
            String[] parts = line.toString().trim().split(" ", 3);
            if (parts.length == 3) {
                parts[1] = parts[1].replaceFirst("^(\\w+://[^/?]+)(?=\\?|$)", "$1/");
            }
            OutputStream out = back.getOutputStream();
            out.write((String.join(" ", parts) + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            relays.execute(() -> {
                try {
                    request.transferTo(out);
                } catch (IOException ended) {
                    // the reply was sent and the connection closed
                }
            });
            back.getInputStream().transferTo(in.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Starts a server on a free loopback port. */
    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        StandInServer standIn = new StandInServer(http);
        http.createContext("/", standIn::dispatch);
        http.start();
        return standIn;
    }

    /**
     * Answers as the given host. A name that starts with "." answers for every host under it.
     */
    public StandInServer host(String name, HttpHandler handler) {
        hosts.put(name, handler);
        return this;
    }

    /** Points the JVM's HTTP proxy setting at this server. */
    public StandInServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(front.getLocalPort()));
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (Integer.toString(front.getLocalPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        try {
            front.close();
        } catch (IOException ignored) {
            // closed already
        }
        relays.shutdown();
        server.stop(0);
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
