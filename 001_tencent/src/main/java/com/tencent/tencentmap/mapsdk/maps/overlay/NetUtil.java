/*
 * Sends HTTP requests to the map's servers and returns the whole reply body. Both request and post
 * go through send, which sets a 15-second connect and read timeout, the given user agent and any
 * extra headers, then writes a body if one is given. The connection is closed in every case,
 * including when a request throws.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP requests to the map's servers, through the system's proxy settings. A reply other than
 * 2xx is an IOException.
 */
public final class NetUtil {
    private static final int TIMEOUT_MS = 15000;

    private NetUtil() {
    }

    /**
     * A plain GET: no body and no extra headers.
     */
    public static NetResponse request(String url, String userAgent) throws IOException {
        return send(url, userAgent, null, null);
    }

    /**
     * A null body makes this a GET as well, since only a non-null body switches to POST.
     */
    public static NetResponse post(String url, String userAgent, byte[] body, Map<String, String> headers) throws IOException {
        return send(url, userAgent, body, headers);
    }

    private static NetResponse send(String url, String userAgent, byte[] body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            // Headers go on after the user agent, so a User-Agent entry in the map replaces it.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    FileUtil.close(out);
                }
            }
            // The request is actually sent and answered here, after the body has been written.
            int code = connection.getResponseCode();
            // For example, 304 or 404 throws, so callers never see a reply body for these.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                // The whole body is read into memory before returning.
                FileUtil.copy(in, reply);
                return new NetResponse(reply.toByteArray());
            } finally {
                FileUtil.close(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
