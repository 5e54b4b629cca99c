package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the key service that checks an app's developer key (apikey.maps.example). It
 * always refuses: every request gets info.error -1, whatever key it carries.
 */
public final class KeyHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        StandInServer.reply(exchange, 200, "{\"info\":{\"error\":-1,\"msg\":\"key refused\"}}");
    }
}
