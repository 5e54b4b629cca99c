/*
 * Links the traffic updater to the map. It starts and stops the updater for a set of city names,
 * tells listeners when traffic starts, stops or updates, and handles the updater's messages. The
 * updater calls handleMessage directly. An update message feeds the downloaded bytes to the engine
 * and then asks the map controller to refresh traffic, while a close message hands off to the
 * Terminator. The listeners list is the lock for each notification loop.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class TrafficController implements Handler.Callback {

	public static final int MSG_CLOSE = 1;
	public static final int MSG_UPDATE_DATA = 2;
	public static final int MSG_FAILURE = 3;

	private MapContext context;
	private TrafficUpdater updater;
	private Terminator terminator;
	private List<TrafficListener> listeners;
	private boolean running = false;

	public TrafficController(MapContext context, DataExecutor downloadExecutor,
			Terminator terminator) {
		this.context = context;
		updater = new TrafficUpdater(this);
		updater.setDownloadExecutor(downloadExecutor);
		this.terminator = terminator;
		listeners = new ArrayList<TrafficListener>();
	}

	/**
	 * The updater returns true only when it was not already running, so listeners hear
	 * onTrafficStart once per start, not on every city change.
	 */
	public void onCitiesChanged(String[] cityNames) {
		if (!updater.start(cityNames, context)) {
			return;
		}
		running = true;
		synchronized (listeners) {
			for (TrafficListener listener : listeners) {
				listener.onTrafficStart();
			}
		}
	}

	public void stop() {
		running = false;
		if (updater != null) {
			updater.stop();
		}
		synchronized (listeners) {
			for (TrafficListener listener : listeners) {
				listener.onTrafficStop();
			}
		}
	}

	/**
	 * Unlike stop, this leaves the running flag set and notifies no listener, though the updater
	 * still sends its close message.
	 */
	public void cancelUpdates() {
		if (updater != null) {
			updater.stop();
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_CLOSE:
			MapLog.log("handleMessage MSG_CLOSE");
			if (terminator != null) {
				terminator.terminate();
			}
			break;
		case MSG_UPDATE_DATA:
			// The updater packs the data, the city name and the timestamp string in that order.
			Object[] objs = (Object[]) msg.obj;
			byte[] data = (byte[]) objs[0];
			String cityName = (String) objs[1];
			int result = updateTrafficData(data, data.length, true, cityName,
					true);
			// A -1 result from the engine is only logged, and no listener is told.
			if (result == -1) {
				MapLog.log("handleMessage MSG_UPDATE_DATA result=-1 time:"
						+ (String) objs[2]);
			} else {
				MapLog.log("handleMessage MSG_UPDATE_DATA success time:"
						+ (String) objs[2]);
				synchronized (listeners) {
					for (TrafficListener listener : listeners) {
						listener.onTrafficUpdated((String) objs[2]);
					}
				}
			}
			break;
		}
		return false;
	}

	private int updateTrafficData(byte[] data, int len, boolean bSwitch,
			String cityName, boolean isAllRefresh) {
		MapEngine engine = context.getEngine();
		int result = engine.refreshTrafficData(data, len, bSwitch, cityName,
				true);
		context.getController().refreshTraffic();
		return result;
	}

	public static interface Terminator {

		public void terminate();

	}
}
