/*
 * Sends one HTTP request to the URL fixed at construction and captures the response into public
 * fields. Callers set the public request fields, call getResponse, then read mResponseCode, the
 * header fields and mResponseData. If the body is skipped and a positive Content-Length was
 * reported, the stream and connection stay open so the body can be read later with
 * getResponseStreamData, after which release closes both. Otherwise getResponse reads the whole
 * body and disconnects by itself.
 */
package app.hpt;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpHelper {

	public String   mMethod = "GET";
	public int      mTimeout = -1;
	public String[] mRequestHeaderKeys = null;
	public String[] mRequestHeaderValues = null;
	public String   mContentType = null;
	public byte[]   mContentData = null;
	public int      mResponseCode = 0;
	public String   mResponseContentType = null;
	public long     mResponseContentLength = -1;
	public byte[]   mResponseData = null;
	
	private InputStream       responseStream = null;
	public  String            mUserAgent     = "";
	private URL               url            = null;
	private HttpURLConnection connection     = null;

	// returns true if connected and response received, otherwise false
	// a successful connection and response may nevertheless return an error response code, which will be reported in mResponseCode at completion
	public boolean getResponse(boolean skipBody) {
		boolean success = true;
		connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			
			// Set before the custom headers, so a User-Agent entry in mRequestHeaderKeys replaces
			// this value.
			connection.setRequestProperty("User-Agent", mUserAgent);
			connection.setUseCaches(false);

			connection.setRequestMethod(mMethod);
			// Any non-positive mTimeout falls back to 100000 ms, which is applied to both
			// connecting and reading.
			int timeout = (mTimeout > 0) ? mTimeout : 100000;
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			
			if((mRequestHeaderKeys != null) && (mRequestHeaderValues != null)) {
				// Keys and values are paired by index, and extra entries in the longer array are
				// ignored.
				int count = Math.min(mRequestHeaderKeys.length, mRequestHeaderValues.length);
				for(int i = 0; i < count; i++)
					connection.setRequestProperty(mRequestHeaderKeys[i], mRequestHeaderValues[i]);
			}

			if(mMethod.equalsIgnoreCase("POST") || mMethod.equalsIgnoreCase("PUT")) {
				connection.setDoOutput(true);	
				// Fixed-length streaming sends the body without buffering it and expects exactly
				// this many bytes to be written; a null body declares zero.
				connection.setFixedLengthStreamingMode((mContentData != null) ? mContentData.length : 0);
				if(mContentType != null)
					connection.setRequestProperty("Content-Type", mContentType);
				if(mContentData != null) {
					connection.setRequestProperty("Content-Length", Integer.toString(mContentData.length));
					connection.getOutputStream().write(mContentData);
				} else {
					connection.setRequestProperty("Content-Length", "0");
				}
			}
	
			mResponseCode = connection.getResponseCode();
			boolean hasStream = true;
			try {
				responseStream = connection.getInputStream();
			} catch(FileNotFoundException e) {
				// no response body: headers and body are left unread
				hasStream = false;
			}
			if(hasStream) {
				try { mResponseContentType = connection.getHeaderField("Content-Type"); } catch(Exception e) { mResponseContentType = null; }
				try { mResponseContentLength = Long.parseLong(connection.getHeaderField("Content-Length")); } catch(Exception e) { mResponseContentLength = -1; }
				// A missing or unparsable Content-Length leaves -1 here, so the body is read even
				// when skipBody is true.
				if(!skipBody || (mResponseContentLength <= 0)) {
					mResponseData = getResponseStreamData(-1);
					responseStream.close();
					responseStream = null;
				} else {
					mResponseData = null;
				}
			}

		} catch(Exception e) {
			Log.i("HptHttpHelper", "Connection failed with exception: " + e.toString() + "\n");
			e.printStackTrace();
			success = false;
			responseStream = null;
		}
		// The connection is kept only while an unread response stream remains for a later
		// getResponseStreamData call.
		if((connection != null) && (responseStream == null)) {
			connection.disconnect();
			connection = null;
		}
		return success;
	}

	/**
	 * Reads up to length bytes, or to the end of the stream when length is negative, in chunks of
	 * at most 4096 bytes. For length 10000 the reads ask for 4096, 4096 and 1808 bytes; then len
	 * reaches 0 and the loop ends. A read error releases the connection and returns null.
	 */
	public byte[] getResponseStreamData(int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int bytesRead, len;
			int totalBytesReadSoFar = 0;
			do {
				len = ((length >= 0) ? (length - totalBytesReadSoFar) : buf.length);
				if(len > buf.length)
					len = buf.length;
				if(len <= 0) {
					bytesRead = 0;
				} else {
					bytesRead = responseStream.read(buf, 0, len);
					if(bytesRead > 0) {
						totalBytesReadSoFar += bytesRead;
						out.write(buf, 0, bytesRead);
					}
				}
			} while(bytesRead > 0);
		} catch(Exception e) {
			Log.w("HptHttpHelper", "Exception when reading response stream: " + e.toString());
			release();
			return null;
		}
		return out.toByteArray();
	}

	public void release() {
		if(responseStream != null) {
			try { responseStream.close(); } catch(Exception e) { }
			responseStream = null;
		}
		if(connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
	
	public HttpHelper(String endPointUrl) throws MalformedURLException {
		this.url = new URL(endPointUrl);
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

}
