/*
 * Runs network requests one at a time on a background worker. request() completes the URL and
 * appends it to a locked queue, and run() takes the head, opens a connection through HttpUtil and
 * hands the body stream to the caller's callback. When the queue is empty the worker sets waiting
 * and blocks on its own Thread object, and enqueue wakes it through notifyWaiter. cancelAll clears
 * the queue and running and interrupts the worker, and the next request() starts a new thread.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

/**
 * 请求队列，如果请求队列有任务，执行队列中的任务，
 * 如果没有任务，则等待直到有任务被添加
 *
 */
public class RequestQueueThread implements Runnable {

	/**
	 * Pairs a completed URL with the callback that receives its response or error.
	 */
	private class PendingRequest {
		private String url;
		private RequestCallback callback;

		private PendingRequest(String url, RequestCallback callback) {
			this.url = url;
			this.callback = callback;
		}

	}

	public interface RequestCallback {
		// 收到响应
		abstract public void onResponse(int contentLength,
				InputStream responseStream) throws IOException;

		// 请求错误
		abstract public void onError(String url, Exception e);
	}

	/**
	 * Shared by callers and the worker; every access locks this list.
	 */
	private LinkedList<PendingRequest> requestQueue = new LinkedList<RequestQueueThread.PendingRequest>();
	private Thread workerThread;
	/**
	 * Set by request() and cleared by cancelAll. The constructor's thread finds it false and exits
	 * at once, so the thread that serves requests is the one request() starts.
	 */
	private boolean running;
	/**
	 * True while the worker is parked or about to park, so enqueue only notifies when someone may
	 * be waiting.
	 */
	private boolean waiting;

	public RequestQueueThread() {
		workerThread = new Thread(this);
		workerThread.start();
	}

	private void restartThread() {
		workerThread = new Thread(this);
		workerThread.start();
	}

	private void enqueue(String url, RequestCallback callback) {
		synchronized (requestQueue) {
			PendingRequest request = new PendingRequest(url, callback);
			requestQueue.add(request);
		Logger.debug("isWaiting:"+waiting);
			notifyWaiter();
		}
	}

	/**
	 * Called while holding the queue lock, then takes the worker's monitor to wake it.
	 */
	private void notifyWaiter() {
		if (!waiting) {
			return;
		}
		synchronized (workerThread) {
			workerThread.notifyAll();
		Logger.debug("thread notify");
		}
		waiting = false;
	}

	public void cancelAll() {
		synchronized (requestQueue) {
			requestQueue.clear();
			running = false;
			if (workerThread != null) {
				workerThread.interrupt();
			}
		}
	}

	/**
	 * Starts a fresh worker on the first call and on the first call after cancelAll.
	 */
	public void request(String url, RequestCallback callback) {
		if (!running) {
			running = true;
			restartThread();
		}
		
		//把URL补齐
		url = StreetViewShow.getInstance().packageUrl(url);
		Logger.info("request url:" + url);
		enqueue(url, callback);
	}

	@Override
	public void run() {

		// An older thread whose object no longer matches workerThread leaves the loop, so only the
		// newest worker runs.
		while (running && workerThread == Thread.currentThread()) {
			try {
				// Every pass, including the one after a wake-up, pauses 200 ms before taking a
				// request.
				Thread.sleep(200);
				PendingRequest request = dequeue();
				if (request == null) {
					// Keeps the thread object in a local, so the lock and the wait use the same
					// object even if workerThread is replaced.
					Thread monitor = workerThread;
					synchronized (monitor) {
						waiting = true;
						// Second check under the monitor. If a request was added after the first
						// dequeue but before waiting became true, enqueue skipped the notify, and
						// without this check that request would sit in the queue.
						request = dequeue();
						if (request == null) {
							monitor.wait();
							Logger.debug("thread wait");
							// After a wake-up the loop restarts and takes the new item through the
							// normal dequeue.
							continue;
						}
						waiting = false;
					}
				}
				performRequest(request);
				Logger.debug("请求结束");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Never blocks; returns null when the queue is empty.
	 */
	private PendingRequest dequeue() {
		synchronized (requestQueue) {
			if (requestQueue.isEmpty()) {
				return null;
			}
			return requestQueue.remove();
		}
	}

	// 执行请求，对应读取出来的任务
	private void performRequest(PendingRequest request) {

		Logger.debug("performRequest");
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = HttpUtil.openConnection(request.url);
			if (conn == null) {
				request.callback.onError(request.url, new Exception(
						"create HttpConn fail"));
				return;
			}
			int rc = conn.getResponseCode();
			// Only 200 and 206 count as success. The thrown IOException is passed to
			// onError by the catch below.
			if (rc != HttpStatus.SC_OK && rc != HttpStatus.SC_PARTIAL_CONTENT) {
				conn.disconnect();
				throw new IOException("httpConn responseCode err:" + rc);
			}
			String contentType = conn.getContentType();
			// For a WML content type, drops the connection and connects again before reading the
			// body.
			if (contentType != null && contentType.contains("vnd.wap.wml")) {
				conn.disconnect();
				conn.connect();

			}
			is = conn.getInputStream();
			// HttpURLConnection gives -1 when the length is unknown.
			int contentLen = conn.getContentLength();

			// The callback runs on the worker and the finally block closes the stream right after,
			// so onResponse must read everything before it returns.
			request.callback.onResponse(contentLen, is);

		} catch (ClientProtocolException e) {

			request.callback.onError(request.url, e);

			Logger.debug(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {

			request.callback.onError(request.url, e);

			Logger.debug(e.getMessage());
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
