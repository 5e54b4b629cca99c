/*
 * Checks that CellInfoCollector reads the serving cell from TelephonyManager and reports it
 * through the callback passed to start2. For GSM it reports the operator codes, LAC, cell id and
 * signal, and it collects neighbouring cells. It keeps reporting on signal and location changes
 * until stop. For CDMA it reads the base station's fields.
 */
package com.tencent.tencentmap.lbssdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CellInfoCollectorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Receives every CellInfo the collector reports; last() returns the newest.
     */
    private final List<CellInfoCollector.CellInfo> cells = new ArrayList<>();

    /** The platform's hidden neighbour list, which the stock shadow leaves empty. */
    @Implements(TelephonyManager.class)
    public static class TwoNeighbours extends ShadowTelephonyManager {
        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            // The NeighboringCellInfo constructor takes the signal first and the cell id second,
            // so the second neighbour has cell id 4102.
            return List.of(new NeighboringCellInfo(-70, 4101), new NeighboringCellInfo(-85, 4102));
        }
    }

    private CellInfoCollector.CellInfo last() {
        return cells.get(cells.size() - 1);
    }

    @Test
    @Config(shadows = TwoNeighbours.class)
    public void gsmCellSignalAndNeighboursReachTheCallerUntilStopped() throws Exception {
        // The operator string "46001" comes back as mcc 460 and mnc 1.
        shadowOf(telephony).setNetworkOperator("46001");
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(4100, 12345);
        shadowOf(telephony).setCellLocation(location);

        CellInfoCollector collector = new CellInfoCollector();
        // start2 reports the current cell before returning, which is why last() can be read
        // straight away.
        assertTrue(collector.start2(context, cells::add));
        CellInfoCollector.CellInfo cell = last();
        assertEquals(TelephonyManager.PHONE_TYPE_GSM, cell.radioType);
        assertEquals(List.of(460, 1, 4100, 12345), List.of(cell.mcc, cell.mnc, cell.lac, cell.cid));

        // With the GSM conversion -113 + 2 × asu, an asu of 20 gives -113 + 40 = -73 dBm.
        shadowOf(telephony).getListener().onSignalStrengthChanged(20);
        assertEquals(-73, last().signalDbm);

        // Neighbours are gathered off the test thread, so the test polls up to 100 times at 20 ms.
        for (int i = 0; i < 100 && collector.getNeighboringCells().size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals(4102, collector.getNeighboringCells().get(1).getCid());

        location.setLacAndCid(4100, 12346);
        shadowOf(telephony).setCellLocation(location);
        // A new cell id is reported with the signal from the last signal change, -73.
        assertEquals(List.of(12346, -73), List.of(last().cid, last().signalDbm));

        collector.stop();
        // After stop, a further location change adds nothing to the list.
        int seen = cells.size();
        location.setLacAndCid(4100, 999);
        shadowOf(telephony).setCellLocation(location);
        assertEquals(seen, cells.size());
    }

    @Test
    public void cdmaCellIsReadFromTheBaseStation() {
        // The phone type is set before start2, so the CDMA branch reads the location.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        CdmaCellLocation location = new CdmaCellLocation();
        // The arguments are base station id, latitude, longitude, system id and network id. The
        // collector reports them as cid, baseLatitude, baseLongitude, mnc and lac.
        location.setCellLocationData(77, 575000, 1860000, 13824, 2);
        shadowOf(telephony).setCellLocation(location);

        assertTrue(new CellInfoCollector().start2(context, cells::add));
        CellInfoCollector.CellInfo cell = last();
        assertEquals(TelephonyManager.PHONE_TYPE_CDMA, cell.radioType);
        assertEquals(List.of(13824, 2, 77, 575000, 1860000), List.of(cell.mnc, cell.lac, cell.cid, cell.baseLatitude, cell.baseLongitude));
    }
}
