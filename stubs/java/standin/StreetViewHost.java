package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the street-view data and image servers that the panorama code names. From its own
 * data file, streetview.json beside this file, it serves street info (/sv: the panorama's record)
 * and a scenic area's scene list (/photos), both as zlib-compressed GBK JSON; and the images: the
 * panorama thumbnails (/mthumb, /mmthumb), a scene's photo (/image) and tile packs (/multile: a
 * little-endian count, the sizes, then one image per tile asked for). Each image is a solid colour
 * drawn from the panorama id and the tile's level and position. An unknown id gets 404. It counts
 * the requests per path. It also answers the search near a place (/xf, plain GBK JSON): the
 * panorama nearest the point asked for, within the radius, or no detail when none is.
 */
public final class StreetViewHost implements HttpHandler {
    private final JSONArray panoramas;
    private final JSONArray scenics;
    public final Map<String, Integer> requests = new HashMap<>();

    public StreetViewHost() throws IOException, JSONException {
        String data = new String(Files.readAllBytes(Paths.get("stubs/java/standin/streetview.json")), StandardCharsets.UTF_8);
        panoramas = new JSONObject(data).getJSONArray("panoramas");
        scenics = new JSONObject(data).getJSONArray("scenics");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.merge(path, 1, Integer::sum);
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject panorama = find(panoramas, "svid", query.get("svid"));
        JSONObject scenic = find(scenics, "id", query.get("id"));
        if (path.equals("/xf")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=GBK");
            StandInServer.reply(exchange, 200, nearest(query).getBytes("GBK"));
        } else if (path.equals("/photos") && scenic != null) {
            StandInServer.reply(exchange, 200, deflate(("{\"detail\":" + scenic + "}").getBytes("GBK")));
        } else if (panorama == null) {
            StandInServer.reply(exchange, 404, "no such panorama");
        } else if (path.equals("/sv")) {
            StandInServer.reply(exchange, 200, deflate(("{\"detail\":" + panorama + "}").getBytes("GBK")));
        } else if (path.equals("/mthumb") || path.equals("/mmthumb") || path.equals("/image")) {
            StandInServer.reply(exchange, 200, image(64, 32, (path + query.get("svid")).hashCode()));
        } else if (path.equals("/multile")) {
            StandInServer.reply(exchange, 200, tilePack(query.get("svid"), query.get("tiles").split(",")));
        } else {
            StandInServer.reply(exchange, 404, "no such service");
        }
    }

    /**
     * The reply to a search: the panorama nearest x, y (the code's pixel units, as the panoramas'
     * own), if it is within the radius r, with its first road's name; no detail when none is.
     */
    private String nearest(Map<String, String> query) {
        String found = "{}";
        double best = Double.parseDouble(query.get("r"));
        for (int i = 0; i < panoramas.length(); i++) {
            JSONObject basic = panoramas.optJSONObject(i).optJSONObject("basic");
            double distance = Math.hypot(basic.optDouble("x") - Double.parseDouble(query.get("x")),
                    basic.optDouble("y") - Double.parseDouble(query.get("y")));
            if (distance <= best) {
                best = distance;
                JSONArray roads = panoramas.optJSONObject(i).optJSONArray("roads");
                found = String.format("{\"detail\":{\"svid\":%s,\"x\":%s,\"y\":%s,\"road_name\":%s}}",
                        JSONObject.quote(basic.optString("svid")), basic.optString("x"), basic.optString("y"),
                        JSONObject.quote(roads == null ? "" : roads.optJSONObject(0).optString("name")));
            }
        }
        return found;
    }

    /** The entry whose key (a panorama's basic.svid, a scenic area's id) has the value asked for. */
    private static JSONObject find(JSONArray entries, String key, String value) {
        for (int i = 0; value != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            JSONObject keyed = entry.has("basic") ? entry.optJSONObject("basic") : entry;
            if (value.equals(keyed.optString(key))) {
                return entry;
            }
        }
        return null;
    }

    private static byte[] tilePack(String svid, String[] tiles) throws IOException {
        List<byte[]> images = new ArrayList<>();
        for (String tile : tiles) {
            images.add(image(32, 32, (svid + "_" + tile).hashCode()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, images.size());
        for (byte[] image : images) {
            writeInt(out, image.length);
        }
        for (byte[] image : images) {
            out.write(image);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int shift = 0; shift < 32; shift += 8) {
            out.write(value >>> shift);
        }
    }

    private static byte[] image(int width, int height, int seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(seed & 0xFFFFFF).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(out)) {
            zlib.write(data);
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
