package com.tencent.tencentmap.streetviewsdk;

/**
 * Carries the URL that failed to load; it has no message or cause.
 */
public final class UrlLoadException extends Exception {
	private String url;
	
	public UrlLoadException(String url) {
		super();
		this.url = url;
	}

	public String getUrl(){
		return url;
	}

	/** The failure carries only its URL, so it has no error code: always -1. */
	public int getErrorCode() {
		return -1;
	}
}
