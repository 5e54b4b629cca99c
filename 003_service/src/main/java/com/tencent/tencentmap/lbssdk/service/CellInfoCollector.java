/*
 * Tracks the phone's serving cell and its neighbour cells and reports each change to one
 * CellCallback. start2 gets the TelephonyManager and derives a country code from the network
 * operator string. It then builds a CellStateListener, feeds it the current cell location once and
 * registers it for cell-location and signal-strength events; stop unregisters it. The listener
 * builds a new CellInfo snapshot on each reported event, and on GSM phones it starts a
 * CellNeighborThread that refills the shared neighbours list under neighborLock.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tencent.tencent.map.lbssdk.Tracer;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

public final class CellInfoCollector {
    private Context context = null;
    /**
     * Package-visible so CellNeighborThread can query neighbour cells through it; set in start2.
     */
    TelephonyManager telephony = null;
    private CellStateListener stateListener = null;
    private CellCallback callback = null;
    /**
     * Latest snapshot built by the listener; each event replaces it with a new object instead of
     * changing the old one.
     */
    private CellInfo lastCell = null;
    private boolean started = false;
    /**
     * Shared with CellNeighborThread, which clears and refills it; readers copy it while holding
     * neighborLock.
     */
    List<NeighboringCellInfo> neighbors = new LinkedList<NeighboringCellInfo>();
    /**
     * Empty array used only as the monitor for start2 and stop.
     */
    private byte[] lock = new byte[0];
    byte[] neighborLock = new byte[0];
    /**
     * Set before a neighbour thread is started and cleared by that thread when it ends, so the
     * listener starts no new refresh while one is flagged as running.
     */
    boolean updatingNeighbors = false;

    /**
     * Returns true when started, now or by an earlier call; a repeat call while started ignores
     * its arguments. Null context or callback, a missing telephony service or any exception during
     * setup returns false and leaves started false, though context and callback may already be
     * stored.
     */
    public final boolean start2(Context context, CellCallback callback) {
        synchronized (lock) {
            if (!started) {
                if ((context == null) || (callback == null)) {
                    return false;
                }
                this.context = context;
                this.callback = callback;

                try {
                    telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephony == null) {
                        return false;
                    }

                    int phoneType = telephony.getPhoneType();

                    // The operator code is read once here and kept in the listener for every later
                    // snapshot.
                    int operatorCode = parseOperatorCode(phoneType);
                    stateListener = new CellStateListener(operatorCode, phoneType);

                    Tracer.trace("Init");

                    // Feeding the current location in directly yields a first snapshot and
                    // callback before any platform event, and clears the listener's initialized
                    // flag so later signal changes are reported at once.
                    stateListener.onCellLocationChanged(telephony.getCellLocation());
                    telephony.listen(stateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
                } catch (Exception e) {
                    return false;
                }
                started = true;
            }
            return started;
        }
    }

    /**
     * started is cleared even if unregistering throws, so start2 can run again and build a fresh
     * listener.
     */
    public final void stop() {
        synchronized (lock) {
            if (!started) {
                return;
            }

            if (telephony != null && stateListener != null) {
                try {
                    telephony.listen(stateListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    started = false;
                }
            }
            started = false;
        }
    }

    /**
     * Takes the first three characters of the network operator string as an integer, e.g. "46000"
     * gives 460. Shorter or non-numeric strings give -1, and a CDMA phone with no usable code gets
     * 0 instead.
     */
    private int parseOperatorCode(int phoneType) {
        int operatorCode = -1;

        String operatorName = telephony.getNetworkOperator();

        if (operatorName != null && operatorName.length() >= 3) {
            try {
                operatorCode = Integer.valueOf(operatorName.substring(0, 3));
            } catch (Exception e) {
                operatorCode = -1;
            }
        }
        if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA) && (operatorCode == -1)) {
            operatorCode = 0;
        }

        return operatorCode;
    }

    /**
     * Returns a copy taken under neighborLock, so callers can iterate while a neighbour thread
     * refills the shared list; it returns null only when the list field is null.
     */
    public final List<NeighboringCellInfo> getNeighboringCells() {
        List<NeighboringCellInfo> nb = null;

        synchronized (neighborLock) {
            if (neighbors != null) {
                nb = new LinkedList<NeighboringCellInfo>();
                nb.addAll(neighbors);
            }
        }
        return nb;
    }

    /**
     * Keeps the last cell fields between events so a signal report carries the last known cell
     * identity. -1 means unknown for mnc, lac and cid, and Integer.MAX_VALUE means no base-station
     * coordinate.
     */
    public final class CellStateListener extends PhoneStateListener {

        private int phoneType = 0;
        private int operatorCode = 0;
        private int mnc = 0;
        private int lac = 0;
        private int cid = 0;
        /**
         * -1 marks that no strength has been measured; the location handler then substitutes -88
         * dBm.
         */
        private int signalDbm = -1;
        private int baseLatitude = Integer.MAX_VALUE;
        private int baseLongitude = Integer.MAX_VALUE;
        /**
         * True until the first location event; while it is true, signal changes only record the
         * strength and are not reported.
         */
        private boolean initialized = true;
        /**
         * Reflected CdmaCellLocation getters, resolved on the first CDMA event and reused
         * afterwards.
         */
        private Method cdmaBaseStationIdMethod = null;
        private Method cdmaSystemIdMethod = null;
        private Method cdmaNetworkIdMethod = null;
        private Method cdmaBaseStationLatitudeMethod = null;
        private Method cdmaBaseStationLongitudeMethod = null;

        public CellStateListener(int operatorCode, int phoneType) {
            super();
            this.operatorCode = operatorCode;
            this.phoneType = phoneType;
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            boolean ok = true;

            Tracer.trace("Callback");

            cid = lac = mnc = -1;
            if (signalDbm == -1) {
                signalDbm = -88;
            }
            initialized = false;

            if (location != null) {
                switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    GsmCellLocation gsmCell = null;

                    try {
                        gsmCell = (GsmCellLocation) location;

                        // A location with both LAC and CID at zero or below counts as empty and is
                        // replaced by a fresh query; a failed cast of either one marks the event
                        // unusable.
                        if ((gsmCell.getLac() <= 0) && (gsmCell.getCid() <= 0)) {
                            gsmCell = (GsmCellLocation) telephony.getCellLocation();
                        }
                    } catch (Exception e) {
                        gsmCell = null;
                        ok = false;
                    }

                    if (ok && gsmCell != null) {
                        String mncStr = telephony.getNetworkOperator();

                        try {
                            // The MNC is whatever follows the three-digit country code, e.g.
                            // "46001" gives 1; a string of three or fewer characters leaves mnc at
                            // -1.
                            if ((mncStr != null) && (mncStr.length() > 3)) {
                                mnc = Integer.valueOf(mncStr.substring(3));
                            }
                            lac = gsmCell.getLac();
                            cid = gsmCell.getCid();
                        } catch (Exception e) {
                            lac = mnc = cid = -1;
                        }

                        // Each usable GSM cell change refreshes the neighbours unless a refresh is
                        // still flagged as running.
                        if (!updatingNeighbors) {
                            updatingNeighbors = true;
                            (new CellNeighborThread(CellInfoCollector.this)).start();
                        }
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    // CDMA getters are looked up by reflection and invoked on the location as given
                    try {
                        if (cdmaBaseStationIdMethod == null) {
                            cdmaBaseStationIdMethod = Class.forName("android.telephony.cdma.CdmaCellLocation")
                                    .getMethod("getBaseStationId");
                            cdmaSystemIdMethod = Class.forName("android.telephony.cdma.CdmaCellLocation").getMethod(
                                    "getSystemId");
                            cdmaNetworkIdMethod = Class.forName("android.telephony.cdma.CdmaCellLocation")
                                    .getMethod("getNetworkId");
                            cdmaBaseStationLatitudeMethod = Class
                                    .forName("android.telephony.cdma.CdmaCellLocation").getMethod(
                                            "getBaseStationLatitude");
                            cdmaBaseStationLongitudeMethod = Class
                                    .forName("android.telephony.cdma.CdmaCellLocation").getMethod(
                                            "getBaseStationLongitude");
                        }
                        // CDMA ids are stored under the GSM field names: system id as mnc, network
                        // id as lac and base station id as cid.
                        mnc = (Integer) cdmaSystemIdMethod.invoke(location);
                        lac = (Integer) cdmaNetworkIdMethod.invoke(location);
                        cid = (Integer) cdmaBaseStationIdMethod.invoke(location);
                        baseLatitude = (Integer) cdmaBaseStationLatitudeMethod.invoke(location);
                        baseLongitude = (Integer) cdmaBaseStationLongitudeMethod.invoke(location);
                    } catch (Exception e) {
                        // Any reflection failure, including a location that is not a
                        // CdmaCellLocation, leaves the cell unknown and clears the coordinates.
                        cid = lac = mnc = -1;
                        baseLatitude = Integer.MAX_VALUE;
                        baseLongitude = Integer.MAX_VALUE;
                    }
                    break;
                }
            }

            // Copying the fields into a new object means later events do not alter a CellInfo
            // already handed to the callback.
            lastCell = new CellInfo(phoneType, operatorCode, mnc, lac, cid, signalDbm, baseLatitude, baseLongitude);

            if (CellInfoCollector.this.callback != null) {
                CellInfoCollector.this.callback.onCellChanged(lastCell);
            }
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            // On GSM, signal events also refresh the neighbour list, so neighbours keep updating
            // while the cell stays the same.
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                if (!updatingNeighbors) {
                    updatingNeighbors = true;
                    (new CellNeighborThread(CellInfoCollector.this)).start();
                }
            }

            int asuDelta = Math.abs(asu - ((signalDbm + 113) / 2));
            if (asuDelta > 3) {
                if (initialized) {
                    // don't callback, wait for the callback in
                    // onCellLocationChanged(),
                    // however, get the signal in advance
                    signalDbm = asu * 2 - 113;
                } else {
                    signalDbm = asu * 2 - 113;

                    lastCell = new CellInfo(phoneType, operatorCode, mnc, lac, cid, signalDbm, baseLatitude,
                            baseLongitude);

                    if (CellInfoCollector.this.callback != null) {
                        CellInfoCollector.this.callback.onCellChanged(lastCell);
                    }
                }
            }
        }
    }

    /**
     * Value snapshot built by the listener. mcc holds the code from parseOperatorCode, -1 marks an
     * unknown mnc, lac or cid, and Integer.MAX_VALUE marks a missing base-station coordinate; only
     * the CDMA path fills the coordinates.
     */
    public final class CellInfo implements Cloneable {
        public int radioType = 0;
        public int mcc = 0;
        public int mnc = 0;
        public int lac = 0;
        public int cid = 0;
        public int signalDbm = 0;
        public int baseLatitude = Integer.MAX_VALUE;
        public int baseLongitude = Integer.MAX_VALUE;

        public CellInfo(int radioType, int mcc, int mnc, int lac, int cid, int signalDbm,
                int baseLatitude, int baseLongitude) {
            this.radioType = radioType;
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cid = cid;
            this.signalDbm = signalDbm;
            this.baseLatitude = baseLatitude;
            this.baseLongitude = baseLongitude;
        }

        @Override
        public final Object clone() {
            CellInfo ci = null;

            try {
                ci = (CellInfo) super.clone();
            } catch (Exception e) {
                ci = null;
            }

            return ci;
        }
    }

    /**
     * Called once from start2 with the initial snapshot and then on each reported cell or signal
     * change.
     */
    public interface CellCallback {
        public void onCellChanged(CellInfo cellInfo);
    }
}
