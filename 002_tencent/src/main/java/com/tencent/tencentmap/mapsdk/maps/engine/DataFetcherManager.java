/*
 * Keeps one shared DataFetcher for map data requests and falls back to a built-in one when none
 * has been set. The built-in fetcher offers three requests: a whole-resource GET whose bytes
 * arrive as one response through NetUtil, a byte-range GET made directly over HttpURLConnection
 * and streamed to the caller, and a POST through NetUtil. Failures in the two NetUtil requests
 * come back as null, while the range GET rethrows its IOException.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;
import com.tencent.tencentmap.mapsdk.maps.overlay.NetResponse;
import com.tencent.tencentmap.mapsdk.maps.overlay.NetUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class DataFetcherManager {
	/**
	 * Null means no custom fetcher, so getDataFetcher hands out defaultDataFetcher instead.
	 */
	private TencentMap.DataFetcher dataFetcher = null;
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static DataFetcherManager instance = new DataFetcherManager();
	
	public final static DataFetcherManager getInstance(){
		return instance;
	}
	
	public TencentMap.DataFetcher getDataFetcher(){
		return dataFetcher == null ? defaultDataFetcher : dataFetcher;
	}
	
	public void setDataFetcher(TencentMap.DataFetcher fetcher){
		// Passing null here switches callers back to the built-in fetcher on their next
		// getDataFetcher call.
		this.dataFetcher = fetcher;
	}
	
	private TencentMap.DataFetcher defaultDataFetcher = new TencentMap.DataFetcher(){

		@Override
		public InputStream get(String url) throws IOException {
		    NetResponse response = null;
		    try{
    			// Any exception from the request is swallowed and turned into a null stream rather
    			// than thrown to the caller.
    			response = NetUtil.request(url, "androidsdk");
		    }catch(Exception e){
		        return null;
		    }
			if (response == null){
				return null;
			}
	
			// The whole body is already in memory, so the stream wraps response.data directly and
			// needs no connection to be closed.
			InputStream inputStream = new ByteArrayInputStream(response.data);
			return inputStream;
		}

		@Override
		public InputStream get(String url, int start, int end)
				throws IOException {
			// 地址
			URL sbUrl = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) sbUrl.openConnection();
			// 设置超时
			httpConn.setConnectTimeout(15 * 1000);
			httpConn.setReadTimeout(45 * 1000);

			// 请求属性
			httpConn.setRequestMethod("GET");
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", "androidsdk");
			
			// http 头里加入请求的字节范围
			String header="bytes="+start+"-"+end;
			// Both ends of an HTTP byte range are inclusive, so start 0 and end 1023 give
			// "bytes=0-1023" and ask for 1024 bytes.
			httpConn.setRequestProperty("Range", header);
			
			// http 头里声明接受gzip压缩的数据
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			
			InputStream in = null;
			try {
			httpConn.connect();
			
			/*
			 * 服务器返回gzip压缩的数据时，在这里解压缩
			 */
			String ce =httpConn.getHeaderField("Content-Encoding");
			// The check ignores case and looks for a substring, so "GZIP" and "x-gzip" also select
			// decompression.
			boolean useGzip = ((ce != null) && (ce.toLowerCase().contains("gzip")));
			in = httpConn.getInputStream();
			if(useGzip){
				// On success the connection stays open behind the returned stream, and closing
				// that stream is up to the caller.
				return new GZIPInputStream(in);
			}else{
			return in;
			}
			} catch (IOException e) {
				// in is still null when connect or getInputStream threw, so only a stream that was
				// actually opened gets closed.
				if (in != null) {
					try {
						in.close();
					} catch (IOException ignored) {
					}
				}
				httpConn.disconnect();
				throw e;
			}
			
		}

		@Override
		public InputStream post(String url, byte[] content) throws IOException {
		  try{
			// This uses the map's user agent, while get() sends "androidsdk". A null response
			// or any other exception ends in a null return.
			NetResponse netResponse = NetUtil.post(url, MapUtils.getUserAgent(), content, null);
			InputStream inputStream = new ByteArrayInputStream(netResponse.data);
			return inputStream;
		  }catch(Exception e){
	          return null;
		  }
		}
		
	};

}
