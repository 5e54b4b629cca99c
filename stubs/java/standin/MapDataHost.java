package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vector map's data server. The native engine names the data blocks it wants in
 * its URLs, and the map adds its own parameters (pf=android, mapver, type=normal or satellite). No
 * address stands in the code, as the engine makes them: the runs and tests ask for blocks under
 * the names the code uses for its other servers, mapdata.map.example. A block is made from what the
 * request names: the line "block", then the engine's parameters and the map type. A request
 * without the map's parameters is refused.
 */
public final class MapDataHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        List<String> asked = new ArrayList<>();
        String type = null;
        boolean android = false;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.equals("pf=android")) {
                android = true;
            } else if (pair.startsWith("type=")) {
                type = pair.substring(5);
            } else if (!pair.startsWith("mapver=")) {
                asked.add(pair);
            }
        }
        if (!android || type == null || asked.isEmpty()) {
            StandInServer.reply(exchange, 400, "not a map data request");
            return;
        }
        StandInServer.reply(exchange, 200, "block " + String.join("&", asked) + " " + type);
    }
}
