package com.tencent.tencentmap.streetviewsdk;

import java.io.InputStream;

/**
 * 返回数据时使用的数据回调
 * 
 *
 */
public interface DataCallback {

	/**
	 * 返回数据流对象
	 * 
	 * @param is 数据流对象
	 * 
	 * @return 数据是否处理成功
	 */
	public boolean onInputStream(final InputStream is);
	
	/**
	 * 返回数据对象
	 * 
	 * @param data 数据对象
	 * 
	 * @return 数据是否处理成功
	 */
	public boolean onData(final byte[] data);

	/**
	 * 返回数据时发生异常
	 * 
	 * @param e 异常对象
	 */
	public void onException(Exception e);
	
}
