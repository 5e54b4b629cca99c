/*
 * Keeps one TrafficController per MapEngine2 and forwards city updates, stop and cancel calls to
 * the matching one. Calls for an unregistered engine do nothing. As the controllers' Terminator,
 * it clears traffic data only when no controller is still running.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import java.util.HashMap;
import java.util.Set;

public class TrafficManager implements TrafficController.Terminator {

	private HashMap<MapEngine2, TrafficController> engineControllers = new HashMap<MapEngine2, TrafficController>();

	/**
	 * A second register for the same engine keeps the existing controller and ignores the new
	 * executor.
	 */
	public void register(MapEngine2 engine, DataExecutor executor) {
		synchronized (engineControllers) {
			if (engineControllers.containsKey(engine)) {
				return;
			}
			TrafficController entity = new TrafficController(engine, executor,
					this);
			engineControllers.put(engine, entity);
		}
	}

	public void unregister(MapEngine2 engine) {
		synchronized (engineControllers) {
			engineControllers.remove(engine);
		}
	}

	private TrafficController getController(MapEngine2 engine) {
		synchronized (engineControllers) {
			return engineControllers.get(engine);
		}
	}

	public void updateCities(MapEngine2 engine, String[] cityNames) {
		TrafficController entity = getController(engine);
		if (entity != null) {
			entity.onCitiesChanged(cityNames);
		}
	}

	public void stop(MapEngine2 engine) {
		TrafficController entity = getController(engine);
		if (entity != null) {
			entity.stop();
		}
	}

	public void cancelUpdates(MapEngine2 engine) {
		TrafficController entity = getController(engine);
		if (entity != null) {
			entity.cancelUpdates();
		}
	}

	@Override
	public void terminate() {
		MapEngine2 lastEngine = null;
		synchronized (engineControllers) {
			Set<MapEngine2> keys = engineControllers.keySet();
			// Any running controller keeps traffic on, so the method returns without clearing.
			// Otherwise lastEngine ends as whichever key HashMap iteration yields last, and only
			// that engine gets the empty refresh.
			for (MapEngine2 engine : keys) {
				lastEngine = engine;
				TrafficController entity = engineControllers.get(engine);
				if (entity != null) {
					boolean isTrafficOn = entity.isRunning();
					if (isTrafficOn) {
						return;
					}
				}
			}
		}
		// With no engine registered there is no traffic to turn off.
		if (lastEngine != null) {
			lastEngine.getEngine().refreshTrafficData(null, 0, false, "", false);
		}
	}
}
