/*
 * A synchronized holder for a list of scenes. state is 0 until setScenes stores a list and sets it
 * to 2, which isReady checks. getScene returns null when there is no list or the index is outside
 * 0 to size minus 1, and a null list counts as 0 scenes.
 */
package com.tencent.tencentmap.streetviewsdk;

import com.tencent.tencentmap.streetviewsdk.data.Scene;

import java.util.ArrayList;

public final class SceneList {
    private ArrayList<Scene> scenes;
    int state;
    int currentIndex = -1;

    public final synchronized Scene getScene(int index) {
        return (this.scenes == null || index < 0 || index >= this.scenes.size()) ? null : this.scenes.get(index);
    }

    public final synchronized int getSceneCount() {
        return this.scenes == null ? 0 : this.scenes.size();
    }

    public SceneList() {
        this.state = 0;
    }

    public final synchronized void setScenes(ArrayList<Scene> scenes) {
        this.scenes = scenes;
        this.state = 2;
    }

    public final synchronized boolean isReady() {
        return this.state == 2;
    }
}
