/*
 * Sends one HTTP request with HttpURLConnection. request wraps send and retries it at most once on
 * an IOException. send sets the headers and writes any POST body. It then checks the status and
 * reads the whole body, plus any charset, into an HttpResponse. The connection is disconnected
 * whether send returns or throws.
 */
package com.tencent.tencent.map.lbssdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Plain HTTP requests of the location helpers. */
public final class HttpClient {
    /**
     * Sends a GET, or with isGet false a POST of postData, and returns the answer. A failed
     * connection is tried once more when retry is set; a failure status throws RequestException.
     */
    public static HttpResponse request(boolean isGet, String url, String userAgent, Map<String, String> headers,
            byte[] postData, boolean retry, boolean keepAlive) throws IOException, RequestException {
        try {
            return send(isGet, url, userAgent, headers, postData, keepAlive);
        } catch (IOException e) {
            // Without retry the first failure is rethrown unchanged; with retry, a failure of the
            // second send is what propagates.
            if (!retry) {
                throw e;
            }
            return send(isGet, url, userAgent, headers, postData, keepAlive);
        }
    }

    private static HttpResponse send(boolean isGet, String url, String userAgent, Map<String, String> headers,
            byte[] postData, boolean keepAlive) throws IOException, RequestException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("User-Agent", userAgent);
            // With keepAlive false, the request asks the server to close the connection after this
            // reply.
            connection.setRequestProperty("Connection", keepAlive ? "Keep-Alive" : "close");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Caller headers are set after User-Agent and Connection, so a header of the
                    // same name replaces those values.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!isGet) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // A null postData still sends a POST, with an empty body.
                    out.write(postData == null ? new byte[0] : postData);
                }
            }
            int status = connection.getResponseCode();
            // Only 2xx counts as success; a 404, for example, throws before any body is read.
            if (status < 200 || status > 299) {
                throw new RequestException("HTTP " + status + " from " + url);
            }
            HttpResponse response = new HttpResponse();
            response.body = connection.getInputStream().readAllBytes();
            String type = connection.getContentType();
            if (type != null && type.contains("charset=")) {
                // For "text/html; charset=UTF-8" this keeps "UTF-8"; any parameters after the
                // charset stay in the value, and without "charset=" the field is left unset.
                response.charset = type.substring(type.indexOf("charset=") + 8).trim();
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
