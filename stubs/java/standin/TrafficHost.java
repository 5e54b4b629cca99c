package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the vector map's real-time traffic server (rtts.traffic.example). A request
 * ?qt=rtt&c=CITY is answered, gzipped, with a format byte, a status byte (0 for data, 1 for a city
 * it has no traffic for), the time in seconds as a little-endian int and then the city's traffic:
 * here only the city's name, as the map's engine stand-in draws none. It keeps the cities asked
 * for, in order.
 */
public final class TrafficHost implements HttpHandler {
    public static final String HOST = "rtts.traffic.example";
    private static final Set<String> CITIES = Set.of("全国", "北京", "上海");

    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String city = null;
        boolean rtt = false;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            rtt |= pair.equals("qt=rtt");
            if (nameValue[0].equals("c") && nameValue.length == 2) {
                city = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        if (!rtt || city == null) {
            StandInServer.reply(exchange, 400, "no city asked for");
            return;
        }
        asked.add(city);
        int time = (int) (System.currentTimeMillis() / 1000);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(body)) {
            out.write(new byte[] {1, (byte) (CITIES.contains(city) ? 0 : 1), (byte) time, (byte) (time >> 8), (byte) (time >> 16), (byte) (time >> 24)});
            out.write(city.getBytes(StandardCharsets.UTF_8));
        }
        StandInServer.reply(exchange, 200, body.toByteArray());
    }
}
