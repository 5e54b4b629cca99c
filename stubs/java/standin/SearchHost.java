/*
 * Each request's raw query is split into a map of URL-decoded values, and the path and then the qt
 * value pick one builder, which scans the places or lines of the JSON loaded once in the
 * constructor and returns a JSONObject that handle optionally wraps as a callback and deflates
 * before sending. The Spot helper gives every builder its great-circle metres, compass octants and
 * the Mercator server units used in route strings and endpoint marks, and the taxi fares reuse the
 * same two-leg path as the driving route.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the older map's search and route server (api.map.qq.com). It answers the nine
 * request kinds the searches send, computed from the request and its own places and lines in
 * search-data.json beside it: POI search in a city (qt=mpoi), a circle (qt=rn) or a rectangle
 * (qt=syn), a page at a time; geocoding (/geoc/) and reverse geocoding (/rgeoc/); bus lines by
 * city and name (qt=busls) and one line's details (qt=dt); a transit route on the line whose
 * stations lie nearest both ends (qt=bus, nosub=1 leaves out subways) and a driving route that
 * goes east or west, then north or south (qt=nav). POI, geocoder and route replies are
 * zlib-compressed; a request with cb= gets its reply wrapped as JSONP. Route points are in
 * server units: the first pair whole, each later pair the change in hundredths.
 */
public final class SearchHost implements HttpHandler {
    /** Server units per degree of longitude. */
    private static final double UNIT = 111319.49077777778;
    private static final String[] DIRECTIONS = {"东", "东北", "北", "西北", "西", "西南", "南", "东南"};

    private final JSONObject data;

    public SearchHost() {
        try (InputStream in = SearchHost.class.getResourceAsStream("search-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> q = query(uri.getRawQuery());
        String qt = q.getOrDefault("qt", "");
        boolean zip = true;
        JSONObject body;
        try {
            if (uri.getPath().startsWith("/geoc")) {
                body = geocode(q.get("addr"));
            } else if (uri.getPath().startsWith("/rgeoc")) {
                String[] lnglat = q.get("lnglat").split(",");
                body = reverseGeocode(new Spot("", Double.parseDouble(lnglat[0]), Double.parseDouble(lnglat[1])));
            } else if (qt.equals("mpoi") || qt.equals("rn") || qt.equals("syn")) {
                body = searchPlaces(qt, q);
            } else if (qt.equals("busls") || qt.equals("dt")) {
                body = qt.equals("busls") ? busLines(q) : lineDetail(q.get("uid"));
                zip = false;
            } else if (qt.equals("bus")) {
                body = busRoute(q);
            } else if (qt.equals("nav")) {
                body = driveRoute(q);
            } else {
                StandInServer.reply(exchange, 404, "unknown request");
                return;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String text = body.toString();
        if (q.containsKey("cb")) {
            text = q.get("cb") + "&&" + q.get("cb") + "(" + text + ")";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (zip) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = new DeflaterOutputStream(packed)) {
                out.write(bytes);
            }
            bytes = packed.toByteArray();
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        StandInServer.reply(exchange, 200, bytes);
    }

    private JSONObject searchPlaces(String qt, Map<String, String> q) throws JSONException {
        String keyword = q.getOrDefault("wd", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places()) {
            Spot spot = new Spot(place);
            boolean inside;
            if (qt.equals("mpoi")) {
                inside = place.getString("city").equals(q.get("c"));
            } else if (qt.equals("rn")) {
                Spot center = new Spot("", Double.parseDouble(q.get("px")), Double.parseDouble(q.get("py")));
                inside = center.meters(spot) <= Double.parseDouble(q.get("r"));
            } else {
                String[] b = q.get("b").split(",");
                double rightLon = Double.parseDouble(b[0].trim()), topLat = Double.parseDouble(b[1].trim());
                double leftLon = Double.parseDouble(b[2].trim()), bottomLat = Double.parseDouble(b[3].trim());
                inside = spot.lon >= leftLon && spot.lon <= rightLon && spot.lat >= bottomLat && spot.lat <= topLat;
            }
            if (inside && (spot.name.contains(keyword) || place.getString("classes").contains(keyword))) {
                found.add(place);
            }
        }
        int pageSize = Integer.parseInt(q.get("rn"));
        int first = Math.max(0, Integer.parseInt(q.get("pn")) * pageSize);
        JSONArray pois = new JSONArray();
        for (int i = first; i < Math.min(found.size(), first + pageSize); i++) {
            JSONObject place = found.get(i);
            pois.put(new JSONObject().put("poitype", 0).put("uid", place.getString("uid"))
                    .put("name", place.getString("name")).put("addr", place.getString("addr"))
                    .put("phone", place.getString("phone")).put("pinfo", place.getString("district"))
                    .put("classes", place.getString("classes"))
                    .put("pointx", place.getDouble("lon")).put("pointy", place.getDouble("lat")));
        }
        int type = qt.equals("mpoi") ? 6 : qt.equals("rn") ? 11 : 49;
        return new JSONObject().put("info", new JSONObject().put("type", type).put("error", 0).put("total", found.size()))
                .put("detail", new JSONObject().put("pois", pois));
    }

    private JSONObject geocode(String address) throws JSONException {
        for (JSONObject place : places()) {
            if (place.getString("addr").contains(address) || place.getString("name").equals(address)) {
                return new JSONObject().put("info", new JSONObject().put("error", 0)).put("detail", new JSONObject()
                        .put("city", place.getString("city")).put("district", place.getString("district"))
                        .put("name", place.getString("name")).put("province", place.getString("province"))
                        .put("pointx", place.getDouble("lon")).put("pointy", place.getDouble("lat")));
            }
        }
        return new JSONObject().put("info", new JSONObject().put("error", 1));
    }

    /** The address of the nearest place within 1000 m, and every place within it, nearest first. */
    private JSONObject reverseGeocode(Spot at) throws JSONException {
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject place : places()) {
            if (at.meters(new Spot(place)) <= 1000) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(place -> at.meters(new Spot(place))));
        JSONArray results = new JSONArray();
        JSONArray pois = new JSONArray();
        for (JSONObject place : near) {
            if (results.length() == 0) {
                results.put(new JSONObject().put("name", place.getString("addr")).put("dtype", "address")
                        .put("pointx", place.getDouble("lon")).put("pointy", place.getDouble("lat"))
                        .put("dist", Math.round(at.meters(new Spot(place)))).put("adcode", place.getString("adcode")));
            }
            pois.put(new JSONObject().put("name", place.getString("name")).put("addr", place.getString("addr"))
                    .put("uid", place.getString("uid")).put("catalog", place.getString("classes"))
                    .put("pointx", place.getDouble("lon")).put("pointy", place.getDouble("lat")));
        }
        return new JSONObject().put("info", new JSONObject().put("error", 0))
                .put("detail", new JSONObject().put("results", results).put("poilist", pois));
    }

    private JSONObject busLines(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject line : lines()) {
            if (line.getString("city").equals(q.get("c")) && line.getString("name").contains(q.getOrDefault("wd", ""))) {
                found.add(line);
            }
        }
        int pageSize = Integer.parseInt(q.get("rn"));
        int first = Math.max(0, Integer.parseInt(q.get("pn")) * pageSize);
        JSONArray pois = new JSONArray();
        for (int i = first; i < Math.min(found.size(), first + pageSize); i++) {
            List<Spot> stations = stations(found.get(i));
            StringBuilder names = new StringBuilder();
            for (Spot station : stations) {
                names.append(names.length() == 0 ? "" : ",").append(station.name);
            }
            pois.put(new JSONObject().put("uid", found.get(i).getString("uid")).put("name", found.get(i).getString("name"))
                    .put("from", stations.get(0).name).put("to", stations.get(stations.size() - 1).name)
                    .put("addr", names.toString()).put("snum", stations.size()).put("poitype", found.get(i).getInt("type"))
                    .put("pointx", stations.get(0).lon).put("pointy", stations.get(0).lat));
        }
        return new JSONObject().put("info", new JSONObject().put("error", 0).put("total", found.size()))
                .put("detail", new JSONObject().put("pois", pois).put("city", new JSONObject().put("cname", q.get("c"))));
    }

    private JSONObject lineDetail(String uid) throws JSONException {
        for (JSONObject line : lines()) {
            if (!line.getString("uid").equals(uid)) {
                continue;
            }
            List<Spot> stations = stations(line);
            JSONArray list = new JSONArray();
            StringBuilder points = new StringBuilder();
            for (int i = 0; i < stations.size(); i++) {
                Spot station = stations.get(i);
                list.put(new JSONObject().put("uid", uid + "_" + i).put("name", station.name).put("poitype", 2)
                        .put("pointx", station.lon).put("pointy", station.lat));
                points.append(i == 0 ? "" : ";").append(station.lon).append(',').append(station.lat);
            }
            return new JSONObject().put("info", new JSONObject().put("error", 0)).put("detail", new JSONObject().put("poi",
                    new JSONObject().put("uid", uid).put("name", line.getString("name")).put("dist", Math.round(length(stations)))
                            .put("from", stations.get(0).name).put("to", stations.get(stations.size() - 1).name)
                            .put("stime", line.getString("stime")).put("etime", line.getString("etime"))
                            .put("price", line.getString("price")).put("reverse", line.getString("reverse"))
                            .put("stations", list).put("points", points.toString())));
        }
        return new JSONObject().put("info", new JSONObject().put("error", 1));
    }

    /** Walk to the station nearest the start, ride, walk from the station nearest the end. */
    private JSONObject busRoute(Map<String, String> q) throws JSONException {
        Spot start = endpoint(q.get("start"));
        Spot dest = endpoint(q.get("dest"));
        List<Spot> best = null;
        JSONObject bestLine = null;
        double bestWalk = Double.MAX_VALUE;
        for (JSONObject line : lines()) {
            if (!line.getString("city").equals(q.get("c")) || ("1".equals(q.get("nosub")) && line.getInt("type") == 2)) {
                continue;
            }
            List<Spot> stations = stations(line);
            int on = nearest(stations, start);
            int off = nearest(stations, dest);
            double walk = start.meters(stations.get(on)) + dest.meters(stations.get(off));
            if (on < off && walk < bestWalk) {
                bestWalk = walk;
                bestLine = line;
                best = stations.subList(on, off + 1);
            }
        }
        JSONArray detail = new JSONArray();
        if (best != null) {
            Spot on = best.get(0);
            Spot off = best.get(best.size() - 1);
            double ride = length(best);
            JSONObject interval = new JSONObject().put("distance", Math.round(ride)).put("name", bestLine.getString("name"))
                    .put("station_num", best.size()).put("time", Math.round(ride / (bestLine.getInt("type") == 2 ? 11 : 8)))
                    .put("type", bestLine.getInt("type")).put("segment", segment(best));
            JSONArray trans = new JSONArray()
                    .put(new JSONObject().put("walk", walk(start, on)).put("geton", new JSONObject().put("name", on.name)))
                    .put(new JSONObject().put("getoff", new JSONObject().put("name", off.name)).put("walk", walk(off, dest)));
            detail.put(new JSONObject().put("type", bestLine.getInt("type"))
                    .put("intervals", new JSONArray().put(new JSONArray().put(interval))).put("trans", trans));
        }
        return new JSONObject().put("info", new JSONObject().put("type", 15).put("error", 0).put("start", start.mark())
                .put("dest", dest.mark()).put("taxi", taxi(start, dest))).put("detail", detail);
    }

    /** Two legs: along the start's latitude to the end's longitude, then to the end. */
    private JSONObject driveRoute(Map<String, String> q) throws JSONException {
        Spot start = endpoint(q.get("start"));
        Spot dest = endpoint(q.get("dest"));
        List<Spot> path = List.of(start, new Spot("", dest.lon, start.lat), dest);
        JSONArray segments = new JSONArray();
        double distance = 0;
        for (int k = 0; k < 2; k++) {
            Spot from = path.get(k);
            Spot to = path.get(k + 1);
            long length = Math.round(from.meters(to));
            distance += length;
            String action = k == 0 ? "出发" : turnsLeft(path) ? "左转" : "右转";
            JSONArray keyPlaces = new JSONArray();
            JSONArray parks = new JSONArray();
            for (JSONObject place : places()) {
                Spot spot = new Spot(place);
                if (to.meters(spot) <= 500) {
                    JSONObject entry = new JSONObject().put("name", spot.name).put("pointx", spot.lon).put("pointy", spot.lat);
                    (place.getString("classes").contains("停车场") ? parks : keyPlaces).put(entry);
                }
            }
            segments.put(new JSONObject().put("textInfo", "向" + DIRECTIONS[from.direction(to)] + "行驶" + length + "米")
                    .put("coorStart", k).put("coorNum", 2).put("action", action).put("fee", 0).put("roadLength", length)
                    .put("kp", keyPlaces).put("parks", parks));
        }
        int speed = "1".equals(q.get("cond")) ? 8 : 12;
        return new JSONObject().put("info", new JSONObject().put("type", 44).put("error", 0).put("start", start.mark())
                        .put("dest", dest.mark()).put("time", Math.round(distance / speed)).put("taxi", taxi(start, dest)))
                .put("distance", Math.round(distance)).put("coors", segment(path)).put("segmentList", segments);
    }

    private static boolean turnsLeft(List<Spot> path) {
        double dx1 = path.get(1).lon - path.get(0).lon, dy1 = path.get(1).lat - path.get(0).lat;
        double dx2 = path.get(2).lon - path.get(1).lon, dy2 = path.get(2).lat - path.get(1).lat;
        return dx1 * dy2 - dy1 * dx2 > 0;
    }

    private JSONObject walk(Spot from, Spot to) throws JSONException {
        double length = from.meters(to);
        return new JSONObject().put("distance", Math.round(length)).put("direction", from.direction(to))
                .put("time", Math.round(length / 1.2)).put("segment", segment(List.of(from, to)));
    }

    /** The fares of a ride along the driving route's two legs. */
    private JSONObject taxi(Spot start, Spot dest) throws JSONException {
        Spot corner = new Spot("", dest.lon, start.lat);
        long length = Math.round(start.meters(corner) + corner.meters(dest));
        JSONArray fees = new JSONArray();
        JSONArray tariffs = data.getJSONArray("taxi");
        for (int i = 0; i < tariffs.length(); i++) {
            JSONObject tariff = tariffs.getJSONObject(i);
            long fee = tariff.getInt("start_fee") + Math.max(0, (length + 999) / 1000 - 3) * tariff.getInt("unit_fee");
            fees.put(new JSONObject().put("name", tariff.getString("name")).put("fee", fee)
                    .put("start_fee", tariff.getInt("start_fee")).put("time", tariff.getString("time"))
                    .put("unit_fee", tariff.getInt("unit_fee")));
        }
        return new JSONObject().put("dist", length).put("fees", fees);
    }

    /** "x0,y0,dx1,dy1,...": whole server units first, then changes in hundredths. */
    private static String segment(List<Spot> spots) {
        StringBuilder text = new StringBuilder();
        long x = 0;
        long y = 0;
        for (Spot spot : spots) {
            long nx = Math.round(spot.x());
            long ny = Math.round(spot.y());
            if (text.length() == 0) {
                text.append(nx).append(',').append(ny);
            } else {
                text.append(',').append((nx - x) * 100).append(',').append((ny - y) * 100);
            }
            x = nx;
            y = ny;
        }
        return text.toString();
    }

    private static double length(List<Spot> spots) {
        double length = 0;
        for (int i = 1; i < spots.size(); i++) {
            length += spots.get(i - 1).meters(spots.get(i));
        }
        return length;
    }

    private static int nearest(List<Spot> spots, Spot to) {
        int best = 0;
        for (int i = 1; i < spots.size(); i++) {
            if (to.meters(spots.get(i)) < to.meters(spots.get(best))) {
                best = i;
            }
        }
        return best;
    }

    /** A route end as the searches send it: "1$$$$x,y$$name", in server units. */
    private static Spot endpoint(String param) {
        String[] parts = param.split("\\$\\$");
        String[] xy = parts[2].split(",");
        double x = Double.parseDouble(xy[0]);
        double y = Double.parseDouble(xy[1]);
        double lat = Math.atan(Math.exp(y / UNIT * Math.PI / 180)) * 360 / Math.PI - 90;
        return new Spot(parts.length > 3 ? parts[3] : "", x / UNIT, lat);
    }

    private List<JSONObject> places() throws JSONException {
        return list(data.getJSONArray("places"));
    }

    private List<JSONObject> lines() throws JSONException {
        return list(data.getJSONArray("lines"));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<Spot> stations(JSONObject line) throws JSONException {
        List<Spot> stations = new ArrayList<>();
        JSONArray array = line.getJSONArray("stations");
        for (int i = 0; i < array.length(); i++) {
            JSONArray station = array.getJSONArray(i);
            stations.add(new Spot(station.getString(0), station.getDouble(1), station.getDouble(2)));
        }
        return stations;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** A named point in degrees. */
    private static final class Spot {
        final String name;
        final double lon;
        final double lat;

        Spot(String name, double lon, double lat) {
            this.name = name;
            this.lon = lon;
            this.lat = lat;
        }

        Spot(JSONObject place) {
            this(place.optString("name"), place.optDouble("lon"), place.optDouble("lat"));
        }

        double x() {
            return lon * UNIT;
        }

        double y() {
            return Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180) * UNIT;
        }

        /** Great-circle distance in metres. */
        double meters(Spot to) {
            double dLat = Math.toRadians(to.lat - lat);
            double dLon = Math.toRadians(to.lon - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(to.lat)) * Math.pow(Math.sin(dLon / 2), 2);
            return 2 * 6371000 * Math.asin(Math.sqrt(a));
        }

        /** 0 east, counting eighths of a turn anticlockwise to 7 south-east. */
        int direction(Spot to) {
            long octant = Math.round(Math.atan2(to.lat - lat, to.lon - lon) / (Math.PI / 4));
            return (int) ((octant + 8) % 8);
        }

        JSONObject mark() throws JSONException {
            return new JSONObject().put("query", name).put("pointx", Math.round(x())).put("pointy", Math.round(y()));
        }
    }
}
