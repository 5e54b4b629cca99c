/*
 * Callback for loaded data, given as a cached stream or downloaded bytes; the boolean results
 * report acceptance.
 */
package com.tencent.tencentmap.streetviewsdk;

import java.io.InputStream;

public interface DataCallback {

	public boolean onInputStream(InputStream is);
	
	public boolean onData(byte []data);
	
	public void onException(Exception e);
}
