package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.tencent.tencentmap.mapsdk.maps.overlay.ConfCheckRequest;
import com.tencent.tencentmap.mapsdk.maps.overlay.ConfCheckResponse;
import com.tencent.tencentmap.mapsdk.maps.overlay.ConfDataItem;
import com.tencent.tencentmap.mapsdk.maps.overlay.ConfInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.JceInputStream;
import com.tencent.tencentmap.mapsdk.maps.overlay.Packet;
import com.tencent.tencentmap.mapsdk.maps.overlay.PacketUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the vector map's config server (sdksso.map.example). A request is a POST of one
 * packet in the map's config wire format (servant 8, command CMD_ConfCheck) carrying a
 * ConfCheckRequest: for each file, its name, the version the map has and whether the data is
 * wanted. The reply packet carries a ConfCheckResponse with an item for each: updated when the
 * server's version is newer, and then, when asked, the data with its MD5, deflated (zlib) when
 * that makes it smaller. Its files and versions are in config-data.properties beside it: a text,
 * or an icon drawn as a square PNG of the given colour; a name it does not hold is never updated.
 */
public class ConfigHost implements HttpHandler {
    private final Properties files = new Properties();

    public ConfigHost() {
        try (InputStream in = ConfigHost.class.getResourceAsStream("config-data.properties")) {
            files.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Packet request = PacketUtil.parse(exchange.getRequestBody().readAllBytes());
        if (request.servant != 8 || !"CMD_ConfCheck".equals(request.command)) {
            StandInServer.reply(exchange, 400, "not a config check");
            return;
        }
        ConfCheckRequest check = new ConfCheckRequest();
        check.readFrom(new JceInputStream(request.getBody()));
        ConfCheckResponse response = new ConfCheckResponse();
        response.confInfos = new ArrayList<ConfDataItem>();
        for (ConfInfo asked : check.confInfos) {
            response.confInfos.add(answer(asked));
        }
        StandInServer.reply(exchange, 200, PacketUtil.build(response, 8, request.command).encode("UTF-8"));
    }

    /** The reply item for one file asked about. */
    protected ConfDataItem answer(ConfInfo asked) throws IOException {
        ConfDataItem item = new ConfDataItem();
        item.name = asked.name;
        item.version = Integer.parseInt(files.getProperty(asked.name + ".version", "0"));
        item.updated = item.version > asked.version ? 1 : 0;
        if (item.updated == 1 && asked.dataFlag == 1) {
            byte[] data = content(asked.name);
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
                out.write(data);
            }
            item.zipped = deflated.size() < data.length ? 1 : 0;
            item.data = item.zipped == 1 ? deflated.toByteArray() : data;
            try {
                item.md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return item;
    }

    private byte[] content(String name) throws IOException {
        String text = files.getProperty(name + ".text");
        if (text != null) {
            return text.getBytes(StandardCharsets.UTF_8);
        }
        int colour = Integer.parseInt(files.getProperty(name + ".colour"), 16);
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                icon.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        return png.toByteArray();
    }
}
