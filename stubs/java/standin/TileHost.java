package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the older map's tile server (tiles.maps.example). A request names a batch size
 * b and its tiles t=x,y,zoom;x,y,zoom;...; the reply is a bundle: a little-endian int32 count,
 * one int32 length a tile, then the PNG images in request order. Each tile is drawn from its
 * coordinates: a colour by level, lighter on alternate squares, with a dark edge. A batch of more
 * tiles than b is refused.
 */
public final class TileHost implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        int batchSize = 0;
        String[] tiles = new String[0];
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith("b=")) {
                batchSize = Integer.parseInt(pair.substring(2));
            } else if (pair.startsWith("t=")) {
                tiles = pair.substring(2).split(";");
            }
        }
        if (tiles.length == 0 || tiles.length > batchSize) {
            StandInServer.reply(exchange, 400, "bad batch");
            return;
        }
        List<byte[]> images = new ArrayList<>();
        int size = 4 + 4 * tiles.length;
        for (String tile : tiles) {
            String[] xyz = tile.split(",");
            byte[] image = draw(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]), 256);
            images.add(image);
            size += image.length;
        }
        ByteBuffer bundle = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(images.size());
        for (byte[] image : images) {
            bundle.putInt(image.length);
        }
        for (byte[] image : images) {
            bundle.put(image);
        }
        StandInServer.reply(exchange, 200, bundle.array());
    }

    /**
     * A size x size PNG for the tile.
     */
    static byte[] draw(int x, int y, int zoom, int size) throws IOException {
        int hue = (zoom * 47) % 360;
        float light = (x + y) % 2 == 0 ? 0.75f : 0.9f;
        int fill = java.awt.Color.HSBtoRGB(hue / 360f, 0.35f, light);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                image.setRGB(i, j, i == 0 || j == 0 ? 0x555555 : fill);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
