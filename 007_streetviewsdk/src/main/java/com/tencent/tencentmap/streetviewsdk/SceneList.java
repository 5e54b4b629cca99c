/*
 * Holds a list of scenes together with a load state and a focused index. It starts unloaded;
 * startLoading marks it loading, and setScenes stores the list and marks it loaded in one
 * synchronized step. getScene returns null for any index outside the list, or while no list is
 * set.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Scene;

import java.util.ArrayList;

public class SceneList {
	private ArrayList<Scene> scenes;
	// 0: 未加载, 1: 加载中, 2: 已加载
	private int loadState;
	/**
	 * -1 means no scene is focused, so getFocusedScene then yields null.
	 */
	private int focusIndex=-1;
	
	public SceneList() {
		loadState=0;
	}
	
	public synchronized Scene getScene(int index) {
		if(scenes!=null && index>=0 && index<scenes.size()){
			return scenes.get(index);
		}
		return null;
	}
	
	public synchronized int size() {
		return scenes==null? 0:scenes.size();
	}
	
	public void setFocusIndex(int index) {
		this.focusIndex=index;
	}
	
	public boolean isFocusedIndex(int index) {
		if (focusIndex==index) {
			return true;
		}
		return false;
	}
	
	public Scene getFocusedScene() {
		return getScene(focusIndex);
	}
	
	public int getFocusIndex() {
		return focusIndex;
	}
	
	
	public synchronized void setScenes(ArrayList<Scene> scenes) {
		this.scenes=scenes;
		this.loadState=2;
	}
	
	public synchronized boolean isLoaded() {
		if(loadState==2) {
			return true;
		}
		return false;
	}

	public boolean isLoading() {
		if(loadState==1) {
			return true;
		}
		return false;
	}
	
	public void startLoading() {
		this.loadState=1;
	}
}
