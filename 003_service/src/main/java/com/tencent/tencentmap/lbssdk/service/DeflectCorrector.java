/*
 * Turns a raw coordinate into a corrected one by asking a remote service, and reuses the learned
 * offset for nearby points. correct either answers at once from the cached offset or builds a JSON
 * request body and starts a DeflectThread. The thread posts the encoded body, decodes the reply,
 * stores the offset between reply and request, and reports through the callback most recently
 * passed to correct. The caller thread and the worker thread write these fields without locking.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.location.Location;

import com.tencent.tencent.map.lbssdk.HttpClient;
import com.tencent.tencent.map.lbssdk.HttpResponse;
import com.tencent.tencent.map.lbssdk.NetworkChecker;
import com.tencent.tencent.map.lbssdk.NoNetworkException;
import com.tencent.tencent.map.lbssdk.PayloadCodec;
import com.tencent.tencent.map.lbssdk.RequestException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeflectCorrector {
    private static DeflectCorrector instance = null;
    private double lastLatitude = 0;
    private double lastLongitude = 0;
    private double requestLatitude = 0;
    private double requestLongitude = 0;
    /**
     * Difference between the service's answer and the requested point; both at zero means no
     * offset is known yet.
     */
    private double offsetLatitude = 0;
    private double offsetLongitude = 0;
    private DeflectCallback callback = null;
    private DeflectThread thread = null;
    /**
     * True while a request is in flight; correct starts no new thread while it is set, though it
     * still replaces the callback.
     */
    private boolean requesting = false;
    public String requestBody = "";

    /**
     * Creates the shared instance on first use, without locking.
     */
    public static DeflectCorrector getInstance() {
        if (null == instance) {
            instance = new DeflectCorrector();
        }
        return instance;
    }

    /**
     * Example: after an offset of (0.002, 0.005) was learned at a point, a call 800 m away returns
     * latitude+0.002, longitude+0.005 synchronously. A call 2 km away, or with either offset
     * component at zero, goes to the service.
     */
    public final void correct(double latitude, double longitude, DeflectCallback callback) {
        this.callback = callback;

        // 有过偏移量，且新定位与上一次定位在1500米以内，则认为偏移量是有效的
        if ((offsetLatitude != 0) && (offsetLongitude != 0)) {
            // Only results[0], the distance in metres, is read.
            float results[] = new float[10];

            Location.distanceBetween(latitude, longitude, lastLatitude, lastLongitude, results);

            if (results[0] < 1500) {
                this.callback.onDeflect(latitude + offsetLatitude, longitude + offsetLongitude);
                return;
            }
        }

        // While a request is running, this call starts nothing; it receives that request's result
        // only because the callback field was just replaced.
        if (!requesting) {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"source\":101");
            builder.append(",\"access_token\":\"YOUR_ACCESS_TOKEN\"");
            builder.append(",\"location\":");
            builder.append("{\"latitude\":").append(latitude).append(",");
            builder.append("\"longitude\":").append(longitude).append("}");
            builder.append("\t}");
            requestBody = builder.toString();
            // The requested point is kept so the thread can compute the offset against it when the
            // reply arrives.
            requestLatitude = latitude;
            requestLongitude = longitude;
            requesting = true;
            thread = new DeflectThread();
            thread.start();
        }
    }

    /**
     * Fails fast with NoNetworkException when no network is active; otherwise it performs the
     * request through HttpClient and rethrows its errors unchanged.
     */
    public static HttpResponse post(String url, String ua, byte[] data)
            throws NoNetworkException, RequestException, Exception {
        if (NetworkChecker.getActiveNetwork() == null) {
            throw (new NoNetworkException());
        }
        try {
            // 进行连接
            return HttpClient.request(false, url, ua, null, data, false, true);
        } catch (Exception e) {
            throw (e);
        }
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isEmpty(String str) {
        return ((null == str) || (str.trim().length() == 0));
    }

    /**
     * Receives the corrected point, or (360, 360), which lies outside valid latitude and longitude
     * ranges, when the request or its parsing fails.
     */
    public interface DeflectCallback {
        void onDeflect(double latitude, double longitude);
    }

    public final class DeflectThread extends Thread {
        public DeflectThread() {
            super();
        }

        @Override
        public final void run() {
            try {
                byte[] requestData = PayloadCodec.encode(requestBody.getBytes());
                requesting = true;
                HttpResponse httpResponse = post("http://lbs.example/deflect?c=1", "Example Map LBS SDK", requestData);
                // The flag is cleared as soon as the reply arrives, before parsing, so a new
                // correct call may start another request while this reply is still being parsed.
                requesting = false;
                byte[] t = PayloadCodec.decode(httpResponse.body);
                StringBuffer buffer = new StringBuffer();

                try {
                    buffer.append(new String(t, httpResponse.charset));
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onDeflect(360, 360);
                    }
                    return;
                }

                JSONObject root = null;
                JSONObject locationNode = null;
                try {
                    root = new JSONObject(buffer.toString());
                    locationNode = root.getJSONObject("location");
                    double latitude = locationNode.getDouble("latitude");
                    double longitude = locationNode.getDouble("longitude");
                    // The offset is measured against the requested point, e.g. a request for
                    // (30.0, 104.0) answered with (29.997, 104.005) stores roughly (-0.003,
                    // 0.005).
                    offsetLatitude = latitude - requestLatitude;
                    offsetLongitude = longitude - requestLongitude;
                    lastLatitude = requestLatitude;
                    lastLongitude = requestLongitude;

                    if (callback != null) {
                        callback.onDeflect(latitude, longitude);
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onDeflect(360, 360);
                    }
                }

            } catch (Exception e) {
                // requesting stays true during retries. retryCount passes 3 after three failed
                // retries; then the flag is cleared and failure is reported. An exception inside a
                // retry is swallowed and the loop tries again.
                int retryCount = 0;
                while (true) {
                    if (++retryCount > 3) {
                        requesting = false;
                        if (callback != null) {
                            callback.onDeflect(360, 360);
                        }
                        return;
                    }

                    try {
                        sleep(2000);

                        byte[] requestData = PayloadCodec.encode(requestBody.getBytes());
                        HttpResponse response = post("http://lbs.example/deflect?c=1", "Example Map LBS SDK", requestData);
                        requesting = false;
                        byte[] t = PayloadCodec.decode(response.body);
                        StringBuffer buffer = new StringBuffer();

                        try {
                            buffer.append(new String(t, response.charset));
                        } catch (Exception e2) {
                            if (callback != null) {
                                callback.onDeflect(360, 360);
                            }
                            return;
                        }
                        JSONObject root = null;
                        JSONObject locationNode = null;
                        try {
                            root = new JSONObject(buffer.toString());
                            locationNode = root.getJSONObject("location");
                            double latitude = locationNode.getDouble("latitude");
                            double longitude = locationNode.getDouble("longitude");
                            offsetLatitude = latitude - requestLatitude;
                            offsetLongitude = longitude - requestLongitude;
                            lastLatitude = requestLatitude;
                            lastLongitude = requestLongitude;

                            if (callback != null) {
                                callback.onDeflect(latitude, longitude);
                            }
                        } catch (JSONException jsonException) {
                            if (callback != null) {
                                callback.onDeflect(360, 360);
                            }
                        }

                        // Leaves the loop once a reply was handled, whether it produced a point or
                        // (360, 360).
                        break;
                    } catch (Exception exception1) {
                    }
                }
            }
        }
    }
}
