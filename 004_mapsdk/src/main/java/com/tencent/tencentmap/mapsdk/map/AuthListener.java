/*
 * Receives each key check's outcome: true only when the key was accepted.
 */
package com.tencent.tencentmap.mapsdk.map;

/**
 * 鉴权结果的回调。
 */
public interface AuthListener {

	void onAuthResult(boolean success);
}
