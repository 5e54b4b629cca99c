package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the key server that the street-view key check (ApiKeyAuth) asks. It always refuses,
 * with the reply the code reads as a refusal: MISSING_KEY when the request carries no key,
 * KEY_NOT_EXISTS otherwise.
 */
public final class KeyCheckHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String key = StreetViewHost.query(exchange.getRequestURI().getRawQuery()).get("key");
        String reason = key == null || key.isEmpty() ? "MISSING_KEY" : "KEY_NOT_EXISTS";
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        StandInServer.reply(exchange, 200, "{\"info\":{\"error\":-1,\"msg\":\"" + reason + "\"}}");
    }
}
