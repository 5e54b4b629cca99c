/*
 * Downloads traffic data per city and passes it to a Handler.Callback, normally a
 * TrafficController. start fetches the given cities, and stop cancels everything and sends a close
 * message. Each fetch runs one UpdateTask per city request on BaseTask.SERIAL_EXECUTOR. A finished
 * task schedules RetryTimer, whose message later refetches lastCities for the cities that are due.
 * lastUpdateTimes, runningTasks and lastCities are changed inside the updater's synchronized
 * methods and the tasks' cleanup block, which lock the same object.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Handler;
import android.os.Message;

import com.tencent.map.lib.gl.JNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrafficUpdater {

	/**
	 * Has effect only when MapLog.logEnabled is also true.
	 */
	public static boolean useDemoServer = false;

	private MapContext context;
	private Handler.Callback callback;
	private DataExecutor downloadExecutor;
	private HashMap<String, Long> lastUpdateTimes = new HashMap<String, Long>();
	private HashMap<String, UpdateTask> runningTasks = new HashMap<String, UpdateTask>();
	private RetryTimer retryTimer = new RetryTimer();
	private List<String> lastCities;
	private boolean running = false;

	public TrafficUpdater(Handler.Callback callback) {
		this.callback = callback;
	}

	public void setDownloadExecutor(DataExecutor executor) {
		downloadExecutor = executor;
	}

	/**
	 * When already running, a refetch happens only if the first city's data is at least a minute
	 * old (forced) or the city set changed (due cities only). The return is true only for the
	 * first start, which TrafficController uses to notify listeners. In every case the retry delay
	 * goes back to one minute.
	 */
	public synchronized boolean start(String[] cityNames, MapContext context) {
		MapLog.log("start --------");

		this.context = context;
		if (running) {
			if (needForceUpdate(cityNames)) {
				MapLog.log("start needForceUpdate");
				fetchCities(cityNames, true, context);
				lastCities = Arrays.asList(cityNames);
			} else if (citiesChanged(cityNames)) {
				MapLog.log("start city changed");
				fetchCities(cityNames, false, context);
				lastCities = Arrays.asList(cityNames);
			}
			retryTimer.reset();
			return false;
		}

		MapLog.log("start isn't running");
		fetchCities(cityNames, true, context);
		lastCities = Arrays.asList(cityNames);
		running = true;
		retryTimer.reset();
		return true;
	}

	public synchronized void stop() {
		running = false;
		if (retryTimer != null) {
			retryTimer.cancel();
		}
		lastUpdateTimes.clear();
		cancelTasks();
		lastCities = null;
		sendCloseMessage();
	}

	private synchronized void refreshLastCities() {
		if (lastCities == null || lastCities.isEmpty()) {
			return;
		}
		String[] cityNames = lastCities.toArray(new String[lastCities.size()]);
		fetchCities(cityNames, false, context);
	}

	/**
	 * Runs inside an UpdateTask. The vendor is read from the engine's data version on each call,
	 * and later checks depend on it. The download is tried up to three times. A failed step logs
	 * and returns without sending a message, while exceptions reach the task, which sends a
	 * failure message.
	 */
	private void updateTrafficData(UpdateParams params) throws Exception {
		if (null == params) {
			MapLog.log("updateTrafficData params failure");
			return;
		}

		MapEngine engine = context.getEngine();
		int mapDataVender = engine.getDataVersion();
		MapController.setVendor(mapDataVender);

		if (params.version != MapController.getVendor() && !params.forceUpdate) {
			params.forceUpdate = true;
			params.version = MapController.getVendor();
		}

		String url = buildUrl(params.cityName, params.version);
		byte[] data = null;

		if (downloadExecutor == null) {
			MapLog.log("no mDownloadExecutor failure");
			return;
		}

		for (int i = 0; i < 3; i++) {
			MapLog.log("i:" + i + " url : " + url);
			data = downloadExecutor.download(url);
			if (data != null) {
				break;
			}
		}
		if (data == null) {
			MapLog.log("net visit failure");
			return;
		}

		data = ZipUtil.unzip(data);
		if (data == null) {
			MapLog.log("unzip failure");
			return;
		}

		int len = data.length;
		// Minimum lengths differ by vendor: vendor 1 needs 10 bytes and vendor 2 needs 8. Byte 1
		// must also be 0 for the data to be accepted.
		if (MapController.getVendor() == 1 && len < 10) {
			MapLog.log("data format failure AMAP");
			return;
		}
		if (MapController.getVendor() == 2 && len < 8) {
			MapLog.log("data format failure NAVINFO");
			return;
		}
		if (data[1] != 0) {
			MapLog.log("data not DATA_OK");
			return;
		}

		// More than 8 bytes guarantees that bytes 2 through 7 exist for parseTimestamp. Shorter
		// data keeps the timestamp buildParams copied from the engine's city info.
		if (len > 8) {
			parseTimestamp(data, params);
		}

		sendUpdateMessage(data, params);

	}

	// Reads the update time from the header of the traffic data
	private void parseTimestamp(byte[] data, UpdateParams params) {
		// Vendor 2 reads bytes 2..5 as an int through ByteUtil. Every other vendor reads bytes
		// 2..7 as a 6-character string in the platform default charset.
		if (MapController.getVendor() == 2) // NAVINFO
		{
			byte[] byts = new byte[4];
			byts[0] = data[2];
			byts[1] = data[3];
			byts[2] = data[4];
			byts[3] = data[5];
			params.timestamp = String.valueOf(ByteConverter.bytesToInt(byts));
		} else // AMAP AND ERROR
		{
			params.timestamp = new String(data, 2, 6);
		}
	}

	private String buildRttUrl(String cityName, int version) {
		String rtt_host = "rtts.traffic.example";
		if (MapLog.logEnabled && useDemoServer) {
			rtt_host = "demo.traffic.example/rtt";
		}
		String url = "http://" + rtt_host + "/?qt=rtt";

		StringBuilder builder = new StringBuilder();
		builder.append(url);
		builder.append("&c=");
		builder.append(StringUtil.encode(cityName));

		return builder.toString();
	}

	/**
	 * The URL is the city query from buildRttUrl plus a fixed suffix, and the city name is encoded
	 * by StringUtil.encode.
	 */
	private String buildUrl(String cityName, int version) {
		String head = buildRttUrl(cityName, version);
		String suffix = "&fm=1";
		String final_url = head + suffix;
		return final_url;
	}

	/**
	 * Compares against lastCities as sets. Null or empty input counts as unchanged and a different
	 * length as changed; otherwise any old name missing from the new list means changed. Example:
	 * {A, B} then {B, A} is unchanged, while {A, B} then {A, A} is changed.
	 */
	private boolean citiesChanged(String[] cityNames) {
		if (cityNames == null || cityNames.length == 0) {
			return false;
		}
		if (lastCities == null) {
			return true;
		}
		if (cityNames.length != lastCities.size()) {
			return true;
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>(
				lastCities.size());
		for (String cityName : lastCities) {
			map.put(cityName, 1);
		}
		for (String cityName : cityNames) {
			map.remove(cityName);
		}
		return !map.isEmpty();
	}

	/**
	 * Running tasks are cancelled first, so each fetch replaces the previous one. The time is
	 * recorded when a task starts, not when it succeeds, so a city whose download failed is still
	 * not due until the delay passes. With nothing to fetch, a retry is scheduled so polling
	 * continues.
	 */
	private void fetchCities(String[] cityNames, boolean forceUpdate,
			MapContext context) {
		cancelTasks();
		ArrayList<UpdateParams> paramList = buildParams(cityNames,
				forceUpdate, context);
		if (paramList == null || paramList.isEmpty()) {
			retryTimer.scheduleRetry();
			return;
		}
		long curTime = System.currentTimeMillis();
		for (UpdateParams p : paramList) {
			UpdateTask task = new UpdateTask();
			runningTasks.put(p.cityName, task);
			lastUpdateTimes.put(p.cityName, curTime);
			task.execute(BaseTask.SERIAL_EXECUTOR, p);
		}
	}

	/**
	 * Keys are copied before cancelling, so removing entries from runningTasks does not disturb
	 * the iteration.
	 */
	private void cancelTasks() {
		if (!runningTasks.isEmpty()) {
			ArrayList<String> cityNames = new ArrayList<String>(
					runningTasks.size());
			Iterator<Map.Entry<String, UpdateTask>> iter = runningTasks.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, UpdateTask> item = iter.next();
				cityNames.add(item.getKey());
			}
			for (String s : cityNames) {
				UpdateTask task = runningTasks.get(s);
				if (task != null) {
					task.cancel(true);
					runningTasks.remove(s);
				}
			}
		}
		runningTasks.clear();
	}

	/**
	 * Empty names and names the engine returns no traffic info for are skipped. Every city with
	 * isChina set is merged into one request under a single fixed name, so several such cities
	 * cause one download.
	 */
	private ArrayList<UpdateParams> buildParams(String[] cityNames,
			boolean forceUpdate, MapContext context) {
		MapEngine engine = context.getEngine();
		ArrayList<UpdateParams> list = new ArrayList<UpdateParams>();
		boolean got_CQ = false;
		for (String cityName : cityNames) {
			if (StringUtil.isEmpty(cityName)) {
				continue;
			}
			JNI.CityTrafficInfo cityInfo = engine.getTrafficCityInfo(cityName);
			if (cityInfo == null) {
				continue;
			}
			boolean need = forceUpdate || isCityDue(cityName);
			if (need) {
				UpdateParams params = new UpdateParams();
				// Starts from the engine's own timestamp, which updateTrafficData may replace with
				// one read from the downloaded header.
				params.timestamp = Long.toString(cityInfo.timeStamp);
				params.forceUpdate = true;
				if (cityInfo.isChina) {
					if (got_CQ) {
						continue;
					}
					got_CQ = true;
					params.cityName = "全国";
				} else {
					params.cityName = cityName;
				}
				list.add(params);
			}
		}
		return list;
	}

	/**
	 * Names without traffic (hasTraffic not 1) are looked up under the same fixed name buildParams
	 * uses for merged requests. A city never fetched has time 0 and is always due; otherwise it
	 * becomes due once the current retry delay, 1 or 3 minutes, has passed.
	 */
	private boolean isCityDue(String name) {
		MapEngine engine = context.getEngine();
		if (engine.hasTraffic(name) != 1) {
			name = "全国";
		}

		long lastTime = 0;
		Long time = lastUpdateTimes.get(name);
		if (time != null) {
			lastTime = time;
		}
		long now = System.currentTimeMillis();
		boolean due = now - lastTime >= retryTimer.getDelay();
		return due;
	}

	/**
	 * Checks only the first city, against a fixed 60-second limit rather than the retry delay.
	 */
	private boolean needForceUpdate(String[] cityNames) {
		if (cityNames.length == 0) {
			return false;
		}
		String name = cityNames[0];
		MapEngine engine = context.getEngine();
		if (engine.hasTraffic(name) != 1) {
			name = "全国";
		}

		long lastTime = 0;
		Long time = lastUpdateTimes.get(name);
		if (time != null) {
			lastTime = time;
		}
		long now = System.currentTimeMillis();
		boolean need = now - lastTime >= 60 * 1000;
		return need;
	}

	/**
	 * After stop sets running to false, results from tasks still finishing are dropped. The
	 * message goes straight to the callback rather than through a queue.
	 */
	private synchronized void sendUpdateMessage(byte[] data, UpdateParams params) {
		if (!running) {
			return;
		}

		Message msg = new Message();
		msg.what = TrafficController.MSG_UPDATE_DATA;
		msg.arg1 = 1;
		msg.obj = new Object[] { data, params.cityName, params.timestamp };
		callback.handleMessage(msg);
	}

	private void sendFailureMessage() {
		if (!running) {
			return;
		}

		Message msg = new Message();
		msg.what = TrafficController.MSG_FAILURE;
		callback.handleMessage(msg);
	}

	private void sendCloseMessage() {
		Message msg = new Message();
		msg.what = TrafficController.MSG_CLOSE;
		callback.handleMessage(msg);
	}

	private class UpdateParams {
		String cityName, timestamp = "0";
		boolean forceUpdate = true;
		int version = 2;
	}

	private class UpdateTask extends BaseTask<UpdateParams, Void, Void> {

		/**
		 * The finally block removes the task from runningTasks under the updater's lock, whether
		 * the download worked or threw.
		 */
		@Override
		protected Void doInBackground(UpdateParams... params) {
			if (params == null || params.length < 1) {
				MapLog.log("updateTrafficData params failure");
				return null;
			}
			try {
				updateTrafficData(params[0]);
			} catch (Exception e) {
				MapLog.log("updateTrafficData exception:"
						+ MapLog.stackTraceOf(e));
				sendFailureMessage();
			} finally {
				synchronized (TrafficUpdater.this) {
					if (params[0] != null) {
						runningTasks.remove(params[0].cityName);
					}
				}
			}
			return null;
		}

		/**
		 * Each finished task schedules the next refresh. Because schedule removes any pending
		 * message first, several tasks finishing close together leave only one pending refresh.
		 */
		@Override
		protected void onPostExecute(Void result) {
			retryTimer.scheduleRetry();
		}
	}

	/**
	 * A Handler made with the default constructor, so its messages are handled on the looper of
	 * the thread that created the updater. Each message refetches lastCities without forcing.
	 */
	private class RetryTimer extends Handler {

		// normal period 1min, max after-fail period 3min
		private int retryCount = 0;
		private int delayMillis = 1 * 60 * 1000;

		@Override
		public void handleMessage(Message msg) {
			refreshLastCities();
		}

		public synchronized void reset() {
			retryCount = 0;
			delayMillis = 1 * 60 * 1000;
		}

		/**
		 * retryCount counts schedules since the last reset, not failures. After a reset the first
		 * three calls wait 1 minute and later calls wait 3 minutes. The chosen delay is also the
		 * value isCityDue compares against.
		 */
		public synchronized void scheduleRetry() {
			if (retryCount >= 3) {
				delayMillis = 3 * 60 * 1000;
			} else {
				delayMillis = 1 * 60 * 1000;
				retryCount++;
			}
			schedule(delayMillis);
		}

		public synchronized void cancel() {
			if (hasMessages(0)) {
				removeMessages(0);
			}
		}

		public synchronized int getDelay() {
			return delayMillis;
		}

		private void schedule(int delay) {
			cancel();
			sendEmptyMessageDelayed(0, delay);
		}
	}
}
