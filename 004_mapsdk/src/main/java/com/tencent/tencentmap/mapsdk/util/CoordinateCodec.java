package com.tencent.tencentmap.mapsdk.util;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.streetviewsdk.CoordinateConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * 搜索和路线回包的解码：zlib解压，以及服务端坐标和点串的解析。
 */
public class CoordinateCodec {

	/**
	 * Inflates a zlib-compressed reply. A reply without a zlib header is plain and returned as it
	 * is; compressed data that is broken gives null.
	 */
	public static byte[] decompress(byte[] data) {
		if (data == null || data.length < 2 || (data[0] & 0x0f) != 8
				|| ((data[0] & 0xff) << 8 | (data[1] & 0xff)) % 31 != 0) {
			return data;
		}
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A value whose magnitude is over 360 is in server units, anything else in degrees.
	 */
	public static GeoPoint parseGeoPoint(String x, String y) {
		double lon = Double.parseDouble(x);
		double lat = Double.parseDouble(y);
		if (Math.abs(lon) > 360) {
			lon = CoordinateConverter.xToLon(CoordinateConverter.toMercatorX((int) lon));
		}
		if (Math.abs(lat) > 360) {
			lat = CoordinateConverter.yToLat(CoordinateConverter.toMercatorY((int) lat));
		}
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	/**
	 * Appends the points of a segment string "x0,y0,dx1,dy1,...": the first pair is in server
	 * units, each later pair the change from the point before in hundredths of a unit.
	 */
	public static void appendSegmentPoints(String segment, List<GeoPoint> points) {
		if (segment == null || segment.length() == 0) {
			return;
		}
		String[] values = segment.split(",");
		double x = 0;
		double y = 0;
		for (int i = 0; i + 1 < values.length; i += 2) {
			double dx = Double.parseDouble(values[i]);
			double dy = Double.parseDouble(values[i + 1]);
			x = i == 0 ? dx : x + dx / 100;
			y = i == 0 ? dy : y + dy / 100;
			points.add(CoordinateConverter.toGeoPoint((int) x, (int) y));
		}
	}
}
