/*
 * Process-wide registry that maps an integer event code to its listeners, dispatched on the
 * caller's thread. Dispatch copies the list under that list's lock, then calls each listener
 * outside it, so a listener may add or remove listeners without disturbing the loop.
 * dispatchEventSync also holds the shared lock that destroy takes, so those two never overlap.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.util.ArrayList;
import java.util.Hashtable;

public class EventDispatcher {
	private Hashtable<Integer,ArrayList<EventListener>>listeners;
	private static EventDispatcher instance;
	private final byte[] lock = new byte[0];
	
	private EventDispatcher(){
		listeners = new Hashtable<Integer,ArrayList<EventListener>>();
	}
	
	/**
	 * Created lazily on the first call.
	 */
	public static EventDispatcher getInstance(){
		if (instance == null){
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	public void destroy(){
		synchronized (lock) {
			Logger.log("销毁 eventDispather");
			listeners.clear();
		}
	}

	public void addListener(int what,EventListener listener){
		ArrayList<EventListener>list = null;
		// Lookup-or-create runs under the map lock, so two callers for the same new code share one
		// list. The contains check under the list lock keeps a listener registered at most once
		// per code.
		synchronized (listeners) {
			if (listeners.containsKey(what)){
				list = listeners.get(what);
			}else{
				list = new ArrayList<EventDispatcher.EventListener>();
				listeners.put(new Integer(what), list);
			}
		}
		synchronized (list) {
			if (!list.contains(listener)){
				list.add(listener);
			}
		}
		listeners.put(new Integer(what), list);
	}
	
	public boolean dispatchEvent(int what){
		return dispatchEvent(what, null);
	}
	
	public boolean dispatchEvent(int what,Object obj){
		// Returns false only for a code with no list; a code whose listeners were all removed
		// still returns true.
		ArrayList<EventListener> list = listeners.get(what);
		if (list == null){
			return false;
		}
		EventListener []origList;
		synchronized (list) {
			// Snapshot taken under the list lock so listener calls run without holding it.
			origList = list.toArray(new EventListener[list.size()]);
		}
		for (EventListener listener:origList){
			listener.onEvent(what, obj);
		}
		return true;
	}
	
	public boolean dispatchEventSync(int what,Object obj){
		ArrayList<EventListener> list = listeners.get(what);
		if (list == null){
			return false;
		}
		EventListener []origList;
		synchronized (list) {
			origList = list.toArray(new EventListener[list.size()]);
		}
		synchronized (lock) {
			for (EventListener listener:origList){
				listener.onEvent(what, obj);
			}
		}
		return true;
	}
	
	public void removeListener(int what,EventListener listener){
		// Unknown codes are ignored, and an emptied list stays in the map.
		if (!listeners.containsKey(what)){
			return;
		}
		Logger.log("removeListener:"+what);
		ArrayList<EventListener>list = listeners.get(what);
		synchronized (list) {
			list.remove(listener);			
		}
	}
	
	public static interface EventListener{
		public void onEvent(int what,Object obj);
	}
}
