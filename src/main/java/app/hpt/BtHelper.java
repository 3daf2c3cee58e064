package app.hpt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtHelper {

	private static final String sTag = "HptBtHelper";
	
	// stops any active reads/writes, closes the connection, but keeps the BluetoothAdapter active
	public void close() {
		// tell currently running threads (if any) to stop:
		mClosed.set(true);
		// detach the connection objects before closing them
		BluetoothSocket tempSocket = mSocket;
		// Fields are nulled before closing so later calls log "not open" instead of using a
		// closing stream.
		mSocket = null;
		BufferedInputStream tempInput = mInput;
		mInput = null;
		OutputStream tempOutput = mOutput;
		mOutput = null;
		// disconnect them in turn:
		if(tempOutput != null) {
			try { tempOutput.close(); } catch(Exception e) { }
		}
		if(tempInput != null) {
			try { tempInput.close(); } catch(Exception e) { }
		}
		if(tempSocket != null) {
			BluetoothSocketHelper.closeSocket(tempSocket);
		}
	}

	public boolean dataAvailable() {
		return getBytesAvailable() > 0;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// ensure that the Bluetooth device and stream(s) get cleaned up by GC
		release();
		super.finalize();
	}
	
	public int getBytesAvailable() {
		int bytes;
		if(mInput == null) {
			Log.e(sTag, "Attempted read when stream is not open");
			// -1 covers both "not open" and an error, and dataAvailable() treats either as no
			// data.
			bytes = -1;
		} else {
			try {
				bytes = mInput.available();
			} catch(Exception e) {
				Log.w(sTag, "Exception when checking for available data: " + e.toString());
				bytes = -1;
			}
		}
		return bytes;
	}
	
	public boolean open(String mfgIdAndName, String modelName, boolean useChannel1, boolean useChannel2) {
		BluetoothSocket newSocket = null;
		try {
			newSocket = BluetoothSocketHelper.connect(mAdapter, mfgIdAndName, modelName, useChannel1, useChannel2, mClosed, null);
		} catch(Exception e) {
			Log.w(sTag, "Exception during Bluetooth connection attempt: " + e.toString());
		}
		if(newSocket == null)
			return false;
		InputStream newInput = null;
		OutputStream newOutput = null;
		try {
			newInput = newSocket.getInputStream();
			newOutput = newSocket.getOutputStream();
			// give a bit of time to connect, then skip any pending input data:
			Thread.sleep(500);
			if(newInput.available() > 0) {
				newInput.skip(newInput.available());
			}
		} catch(Exception e) {
		}
		if((newInput == null) || (newOutput == null)) {
			Log.i(sTag, "Failed to get stream(s) for Bluetooth device connection");
			return false;
		}
		// Streams are installed only after both were obtained; on any earlier return the fields
		// keep their old values.
		mSocket = newSocket;
		mInput = new BufferedInputStream(newInput);
		mOutput = newOutput;
		return true;
	}
	
	// special behavior: can return fewer requested bytes; will return null reference on error
	public byte[] readBytes(int len) {
		byte[] result = null;
		String log = null;
		if(len > 0) {
			if(mInput != null) {
				byte[] buf = new byte[len];
				int bytesRead = 0;
				try {
					// A single read can return fewer than len bytes; the caller has to loop for
					// more.
					bytesRead = mInput.read(buf);
				} catch(SocketTimeoutException e) {
					// timeout: no data; leaving bytesRead = 0 is intentional
				} catch(Exception e) {
					bytesRead = -1;
				}
				// Result is the full buffer, a trimmed copy, an empty array on timeout, or null on
				// error, end of stream, no stream or len <= 0.
				if(bytesRead == len) { // Common (complete read)
					result = buf;
				} else if(bytesRead > len) {
					log = "Read more bytes than requested!";
				} else if(bytesRead > 0) { // Valid (partial read)
					result = new byte[bytesRead];
					System.arraycopy(buf, 0, result, 0, bytesRead);
				} else if(bytesRead == 0) { // Valid (no data)
					result = new byte[0];
				} // otherwise (read error or end of stream) result remains null
			} else {
				log = "Attempted read when stream is not open";
			}
		} else {
			log = "Requested read length must be greater than zero";
		}
		if(log != null)
			Log.e(sTag, log);
		return result;
	}

	// closes the connection and drops the BluetoothAdapter
	public void release() {
		close();
		if(mAdapter != null) {
			mAdapter = null;
		}
	}
	
	public boolean skipBytes(long len) {
		boolean success;
		if(mInput != null) {
			try {
				// True means no exception, not that len bytes were skipped; skip may stop short.
				mInput.skip(len);
				success = true;
			} catch(Exception e) {
				Log.w(sTag, "Exception when skipping bytes: " + e.toString());
				success = false;
			}
		} else {
			Log.e(sTag, "Attempted skip when stream is not open");
			success = false;
		}
		return success;
	}
	
	// writes all requested bytes unless the stream is closed or an exception occurred, in which case partial data may be written
	public boolean writeBytes(byte[] data) {
		return writeBytes(data, true);
	}
	
	// writes all requested bytes unless the stream is closed or an exception occurred, in which case partial data may be written
	public boolean writeBytes(byte[] data, boolean flush) {
		String log = null;
		// Null data fails without logging.
		if(data == null)
			return false;
		if(mOutput != null) {
			try {
				mOutput.write(data);
				if(flush)
					mOutput.flush();
			} catch(Exception e) {
				log = "Exception when writing: " + e.toString();
			}
		} else {
			Log.e(sTag, "Attempted write when stream is not open");
			return false;
		}
		if(log != null)
			Log.w(sTag, log);
		return ((log != null) ? false : true);
	}
	
	public BtHelper() throws IOException {
		mAdapter = null;
		// Bluetooth missing or disabled makes the constructor throw, so a constructed helper
		// started with an enabled adapter.
		try { mAdapter = BluetoothAdapter.getDefaultAdapter(); } catch(Exception e) {
			mAdapter = null;
			Log.w(sTag, "Exception getting BluetoothAdapter: " + e.toString());
		}
		if(mAdapter == null) {
			android.util.Log.i(sTag, "No Bluetooth adapter!");
			throw new IOException("No Bluetooth adapter");
		}
		if(!mAdapter.isEnabled()) {
			mAdapter = null;
			android.util.Log.i(sTag, "Bluetooth is not enabled!");
			throw new IOException("Bluetooth is not enabled");
		}
	}
	
	// ---- members ----
	
	private BluetoothAdapter mAdapter;
	private AtomicBoolean mClosed = new AtomicBoolean(false);
	private BluetoothSocket mSocket = null;
	private BufferedInputStream mInput = null;
	private OutputStream mOutput = null;
	
}
