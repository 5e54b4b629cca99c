package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tencent.tencent.map.lbssdk.PayloadCodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the coordinate correction server that DeflectCorrector posts to. It reads the
 * packed request {"location":{"latitude","longitude"}} and answers, packed the same way
 * (PayloadCodec), {"location":{"latitude","longitude"}} with the point moved into the map's
 * frame. The move is this stand-in's own smooth function of the point, a few hundred metres, not
 * the real frame's; a request without a location gets 400.
 */
public final class DeflectHost implements HttpHandler {
    public static final String HOST = "lbs.example";
    private static final double METRES_PER_DEGREE = 111320;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        double latitude;
        double longitude;
        try {
            String request = new String(PayloadCodec.decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
            JSONObject location = new JSONObject(request).getJSONObject("location");
            latitude = location.getDouble("latitude");
            longitude = location.getDouble("longitude");
        } catch (IOException | JSONException e) {
            StandInServer.reply(exchange, 400, "bad request: " + e.getMessage());
            return;
        }
        double north = -300 + 120 * Math.sin(Math.toRadians(longitude * 6));
        double east = 450 + 150 * Math.cos(Math.toRadians(latitude * 6));
        try {
            JSONObject answer = new JSONObject().put("location", new JSONObject()
                    .put("latitude", latitude + north / METRES_PER_DEGREE)
                    .put("longitude", longitude + east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)))));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream; charset=UTF-8");
            StandInServer.reply(exchange, 200, PayloadCodec.encode(answer.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            StandInServer.reply(exchange, 500, e.getMessage());
        }
    }
}
