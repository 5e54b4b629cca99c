package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the world tile server the vector map names (tiles.example). A request
 * /worldtiles/x=X&y=Y&z=Z&scale=S (rows counted from the top) is answered with a PNG of
 * 256 x S pixels drawn from the tile's coordinates as TileHost draws them; a tile outside level
 * Z's grid, or a request that names no tile, is refused.
 */
public final class WorldTileHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, Integer> values = new HashMap<>();
        for (String pair : path.substring(path.lastIndexOf('/') + 1).split("&")) {
            String[] nameValue = pair.split("=");
            if (nameValue.length == 2 && nameValue[1].matches("-?\\d+")) {
                values.put(nameValue[0], Integer.parseInt(nameValue[1]));
            }
        }
        if (!path.startsWith("/worldtiles/") || !values.keySet().containsAll(List.of("x", "y", "z", "scale"))) {
            StandInServer.reply(exchange, 400, "no tile named");
            return;
        }
        int x = values.get("x");
        int y = values.get("y");
        int z = values.get("z");
        if (z < 0 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            StandInServer.reply(exchange, 404, "no such tile");
            return;
        }
        StandInServer.reply(exchange, 200, TileHost.draw(x, y, z, 256 * Math.max(1, values.get("scale"))));
    }
}
