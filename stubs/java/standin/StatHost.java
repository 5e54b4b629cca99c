package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the statistics server that the street view's usage counter (StatManager) reports
 * to. A report is "add=event|device|count"; it keeps the counts it is sent, summed per event and
 * device, and answers an empty 200.
 */
public final class StatHost implements HttpHandler {
    public final Map<String, Integer> counts = new HashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] added = StreetViewHost.query(exchange.getRequestURI().getRawQuery()).getOrDefault("add", "").split("\\|");
        if (added.length == 3) {
            synchronized (counts) {
                counts.merge(added[0] + "|" + added[1], Integer.parseInt(added[2]), Integer::sum);
            }
        }
        StandInServer.reply(exchange, added.length == 3 ? 200 : 400, "");
    }
}
