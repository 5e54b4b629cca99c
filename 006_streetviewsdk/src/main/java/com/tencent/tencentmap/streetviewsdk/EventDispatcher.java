/*
 * Keeps one shared registry of listeners keyed by integer event type and calls them back when an
 * event is dispatched. getInstance creates the shared instance, addListener and removeListener
 * edit the list for each type, and dispatchEvent copies a list under that list's lock before
 * calling the listeners outside it. Because of the copy, a listener can add or remove listeners
 * while a dispatch is running. dispatchDataEvent always uses type 14 and calls its listeners while
 * holding the public lock array.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 事件派发类，可以进行事件的监听和派发处理
 * 
 *
 */
public final class EventDispatcher {

	/**
	 * 事件监听器
	 */
	public Hashtable<Integer, ArrayList<Listener>> listeners;

	private static EventDispatcher instance;

	/**
	 * The first call creates the instance, and later calls return that same object.
	 */
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	private EventDispatcher() {
		this.listeners = new Hashtable<Integer, ArrayList<Listener>>();
	}

	public interface Listener {
		void onEvent(int eventType, Object eventData);
	}

	/**
	 * 添加监听器
	 * 
	 * @param eventType
	 *        事件类型
	 * @param lsn
	 *        监听器
	 */
	public synchronized void addListener(int eventType, Listener lsn) {

		ArrayList<Listener> al;
		// Reuses the list for this type if one exists, or starts a new one; the put at the end
		// stores it either way.
		if (listeners.containsKey(eventType)) {
			al = listeners.get(eventType);
		} else {
			al = new ArrayList<Listener>();
		}
		synchronized (al) {
			// A listener added twice for the same type stays in the list once, so it is called
			// once per dispatch.
			if (!al.contains(lsn)) {
				al.add(lsn);
			}
		}
		listeners.put(new Integer(eventType), al);
	}

	/**
	 * 事件通知，在没有附加数据时使用
	 * 
	 * @param eventType
	 *        事件类型
	 * @return 是否有事件接收处理
	 */
	public boolean dispatch(int eventType) {
		return dispatchEvent(eventType, null);
	}

	/**
	 * 事件通知
	 * 
	 * @param eventType
	 *        事件类型
	 * @param eventData
	 *        事件附加数据
	 * @return 是否有事件接收处理
	 */
	public boolean dispatchEvent(int eventType, Object eventData) {
		// Returns false only when this type has never had a listener; a list emptied by removals
		// still returns true.
		ArrayList<Listener> al = listeners.get(eventType);
		if (al == null) {
			return false;
		}

		Listener[] ls;
		synchronized (al) {
			// Takes a snapshot so the callbacks below run outside the list's lock.
			ls = al.toArray(new Listener[al.size()]);
		}
		for (Listener l : ls) {
			l.onEvent(eventType, eventData);
		}

		return true;
	}

	/**
	 * 总是以事件类型14在锁内通知监听器，忽略传入的事件类型
	 */
	public boolean dispatchDataEvent(int eventType, Object eventData) {
		// The eventType argument is not used; type 14 is used both for the lookup and for the
		// callback.
		ArrayList<Listener> al = listeners.get(14);
		if (al == null) {
			return false;
		}

		Listener[] ls;
		synchronized (al) {
			ls = al.toArray(new Listener[al.size()]);
		}

		// While this runs, other code that synchronizes on lock waits until every listener has
		// returned.
		synchronized (lock) {
			for (Listener l : ls) {

				l.onEvent(14, eventData);

			}
		}

		return true;
	}

	/**
	 * 移除监听器
	 * 
	 * @param eventType
	 *        事件类型
	 * @param listener
	 *        监听器
	 */
	public void removeListener(int eventType, Listener listener) {
		if (!listeners.containsKey(eventType)) {
			return;
		}
		new StringBuilder().append("removeListener:").append(eventType);

		// The list stays in the map even after its last listener is removed.
		ArrayList<Listener> listeners = this.listeners.get(eventType);
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * This zero-length array is used only as a monitor for synchronization.
	 */
	public final byte[] lock = new byte[0];
}
