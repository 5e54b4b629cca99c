/*
 * Drives the GPS provider and reports fixes and provider state to one GpsCallback. start registers
 * a GpsListener both for location updates and for GNSS status. The listener screens each fix,
 * recounts satellites from the latest GnssStatus, wraps the fix with a timestamp in a
 * CachedLocation and hands it over. Provider enable and disable events reset the status and report
 * it through onStatus, while GNSS start, stop and first-fix events only set or clear bits. stop
 * removes both registrations.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class GpsLocator {
    private Context context = null;
    /**
     * Static, so every GpsLocator shares the manager fetched by the latest start.
     */
    private static LocationManager locationManager = null;
    private GpsListener listener = null;
    private static float distanceThreshold = 0.0F;
    private GpsCallback callback = null;
    private CachedLocation lastLocation = null;
    private boolean started = false;
    private byte[] lock = new byte[0];
    // Bit flags describing the GPS state
    private int status = 1024;
    private long lastFixTime = 0;
    private boolean initialized = false;
    private int visibleSatellites = 0;
    private int usedSatellites = 0;
    /**
     * Latest satellite snapshot from the status callback, read by updateSatelliteCounts.
     */
    private GnssStatus satelliteStatus = null;

    /**
     * Returns true once started; repeat calls return true without registering again. Null
     * arguments, a missing location service or any failure to register returns false and leaves
     * started false.
     */
    public final boolean start(GpsCallback callback, Context context) {
        synchronized (lock) {
            if (!started) {
                if (context == null || callback == null) {
                    return false;
                }
                this.context = context;
                this.callback = callback;

                try {
                    locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                    listener = new GpsListener();
                    if (locationManager == null) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }

                try {
                    // The starting status is 4 when GPS is enabled and 0 otherwise, replacing the
                    // field's initial value; later events OR in or clear the lower bits.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        status = 4;
                    } else {
                        status = 0;
                    }
                    // Asks for updates every 1000 ms with a minimum distance of 0.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, listener);
                    locationManager.registerGnssStatusCallback(listener);
                } catch (Exception e) {
                    return false;
                }
                started = true;
            }

            return started;
        }
    }

    /**
     * The last location, status and satellite counts are kept after stopping.
     */
    public final void stop() {
        synchronized (lock) {
            if (!started) {
                return;
            }

            if (locationManager != null && listener != null) {
                locationManager.unregisterGnssStatusCallback(listener);
                locationManager.removeUpdates(listener);
            }
            started = false;
        }
    }

    /**
     * visibleSatellites ends equal to the satellite count in the latest GnssStatus, and
     * usedSatellites counts those used in the fix; with no status yet, both stay 0.
     */
    private void updateSatelliteCounts() {
        usedSatellites = 0;
        visibleSatellites = 0;

        final GnssStatus gpsStatus = satelliteStatus;

        if (gpsStatus == null) {
            return;
        }

        int maxSatellites = gpsStatus.getSatelliteCount();

        while (visibleSatellites < maxSatellites) {
            // The post-increment tests the current index and then advances it, so the loop visits
            // indices 0 to count-1.
            if (gpsStatus.usedInFix(visibleSatellites++)) {
                usedSatellites++;
            }
        }
    }

    public interface GpsCallback {
        public void onLocation(CachedLocation cachedLocation);

        public void onStatus(int status);
    }

    /**
     * Holds its own copy of the fix taken at construction, so later changes to the platform's
     * Location do not affect it.
     */
    public final class CachedLocation implements Cloneable {
        private Location location = null;
        private long fixTime = 0;
        private int usedSatellites = 0;

        /**
         * A null location leaves every field at its default, which makes isValid false.
         */
        public CachedLocation(Location location, int visibleSatellites, int usedSatellites, int status, long fixTime) {
            if (location != null) {
                this.location = new Location(location);
                this.usedSatellites = usedSatellites;
                this.fixTime = fixTime;
            }
        }

        /**
         * A used count of zero passes, which also covers the case where no satellite status has
         * arrived. For example, counts of 1 or 2 fail, 0 and 3 pass, and a fix 31 seconds old
         * fails.
         */
        public final boolean isValid() {
            if (location == null) {
                return false;
            }

            // A fix from only one or two satellites is not accepted
            if ((usedSatellites > 0) && (usedSatellites < 3)) {
                return false;
            }

            // At most 30000 milliseconds since last fix
            return System.currentTimeMillis() - fixTime <= 30000;
        }

        public final Location getLocation() {
            return location;
        }

        @Override
        public final Object clone() {
            CachedLocation location = null;

            try {
                location = (CachedLocation) super.clone();
            } catch (Exception e) {
                location = null;
            }

            if (this.location != null) {
                location.location = new Location(this.location);
            }

            return location;
        }
    }

    // The platform takes the satellite status as a GnssStatus.Callback; its events go on as GpsStatus events
    final class GpsListener extends GnssStatus.Callback implements GpsStatus.Listener, LocationListener {
        @Override
        public void onStarted() {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
        }

        @Override
        public void onStopped() {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Stored before dispatch so the recount in onGpsStatusChanged sees this snapshot.
            satelliteStatus = status;
            onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onLocationChanged(android.location
         * .Location) Callback for when the location has changed
         */
        @Override
        public void onLocationChanged(Location location) {
            // Rejected fixes are dropped silently: no callback, and neither lastFixTime nor the
            // counts change.
            boolean valid = false;
            if (location != null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Reject one fixed coordinate pair, near-zero and out-of-range coordinates
                if (lat == 29.999998211860657 || lon == 103.99999916553497) {
                    valid = false;
                } else if ((Math.abs(lat) < 1.e-8) || (Math.abs(lon) < 1.e-8)) {
                    valid = false;
                } else if ((lat < -90.0) || (lat > 90.0) || (lon < -180.0) || (lon > 180.0)) {
                    valid = false;
                } else {
                    valid = true;
                }
            }
            if (!valid) {
                return;
            }

            // The timestamp is the device clock at receipt, not the fix's own time, and isValid
            // measures age from it.
            lastFixTime = System.currentTimeMillis();

            updateSatelliteCounts();

            // A valid fix sets bit 2, the same bit that GPS_EVENT_FIRST_FIX sets.
            status |= 2;

            lastLocation = new CachedLocation(location, visibleSatellites, usedSatellites, status, lastFixTime);

            if (GpsLocator.this.callback != null) {
                GpsLocator.this.callback.onLocation(lastLocation);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderDisabled(java.lang. String) Callback
         * for when the user disabled the location provider
         */
        @Override
        public void onProviderDisabled(String provider) {
            // Events for other providers are ignored; only the GPS provider affects status.
            if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            // GPS disabled
            usedSatellites = visibleSatellites = 0;
            // Setting 0 clears every bit, including the started and fix bits set by GNSS events.
            GpsLocator.this.status = 0;
            if (GpsLocator.this.callback != null) {
                GpsLocator.this.callback.onStatus(GpsLocator.this.status);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onProviderEnabled(java.lang. String) Callback
         * for when the user enabled the location provider
         */
        @Override
        public void onProviderEnabled(String provider) {
            // Only GPS-provider events matter; enabling resets status to exactly 4 and reports it,
            // dropping any started or fix bits.
            if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }

            // GPS enabled
            GpsLocator.this.status = 4;
            if (GpsLocator.this.callback != null) {
                GpsLocator.this.callback.onStatus(GpsLocator.this.status);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.LocationListener#onStatusChanged(java.lang.String, int,
         * android.os.Bundle) Callback for when the user's location provider changes status
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /*
         * (non-Javadoc)
         *
         * @see android.location.GpsStatus.Listener#onGpsStatusChanged(int) Callback for when
         * the GPS provider changes status
         */
        @Override
        public void onGpsStatusChanged(int event) {
            // Changes the status bits without notifying the callback. For example, status 4
            // becomes 5 after STARTED, 7 after FIRST_FIX and 6 after STOPPED.
            switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // First fix obtained
                GpsLocator.this.status |= 2;
                break;

            case GpsStatus.GPS_EVENT_STARTED:
                // GPS started
                GpsLocator.this.status |= 1;
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                // GPS stopped
                GpsLocator.this.status &= ~1;
                break;

            default:
                break;
            }

            // Every event, including satellite-status updates, recounts satellites from the stored
            // GnssStatus.
            updateSatelliteCounts();
        }
    }
}
