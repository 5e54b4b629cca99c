/*
 * Holds one scenic area's scenes and which one is current. StreetViewController2 keeps these in an
 * LRU cache by scenic id, calls markLoading before downloading and setScenes once they are parsed,
 * so isLoaded and isLoading prevent repeated requests.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Scene;

import java.util.ArrayList;

public class SceneList {
	private ArrayList<Scene> scenes;

	private int status; // /< 状态, 0:未加载 1:正在加载 2:已加载
	private int currentIndex = -1;

	public SceneList() {
		status = 0;
	}

	/**
	 * Returns null when the scenes are not set yet or the index is out of range, including the -1
	 * that means no current scene.
	 */
	public synchronized Scene getScene(int index) {
		if (scenes != null) {
			if (index >= 0 && index < scenes.size()) {
				return scenes.get(index);
			}
		}
		return null;
	}

	public synchronized int size() {
		return scenes == null ? 0 : scenes.size();
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrent(int index) {
		return currentIndex == index;
	}

	public Scene getCurrentScene() {
		return getScene(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setScenes(ArrayList<Scene> scenes) {
		this.scenes = scenes;
		status = 2;
	}

	public synchronized boolean isLoaded() {
		return status == 2;
	}

	public boolean isLoading() {
		return status == 1;
	}

	public void markLoading() {
		status = 1;
	}
}
