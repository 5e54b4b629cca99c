/*
 * Refreshes the owner's neighbour-cell list once on its own thread, then clears the owner's
 * updatingNeighbors flag so the listener can start another refresh.
 */
package com.tencent.tencentmap.lbssdk.service;

import android.telephony.NeighboringCellInfo;

import java.util.LinkedList;
import java.util.List;

final class CellNeighborThread extends Thread {
    private CellInfoCollector owner = null;
    CellNeighborThread(CellInfoCollector owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The platform query runs outside neighborLock; only the swap into the shared list is
        // locked, and a null result leaves the list empty.
        if (owner.telephony != null) {
            List<NeighboringCellInfo> nb = owner.telephony.getNeighboringCellInfo();
            synchronized (owner.neighborLock) {
                if (owner.neighbors == null) {
                    owner.neighbors = new LinkedList<NeighboringCellInfo>();
                }
                owner.neighbors.clear();
                if (nb != null) {
                    owner.neighbors.addAll(nb);
                }
            }
        }
        owner.updatingNeighbors = false;
    }
}
