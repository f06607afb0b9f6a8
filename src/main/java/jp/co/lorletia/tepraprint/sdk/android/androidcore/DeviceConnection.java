/*
 * Base connection: a Closeable transport with its two streams, installed by subclasses through
 * setTransport. The base class has no way to open a transport, so open() only reports whether one
 * is installed. send writes and flushes the bytes, in 1024-byte pieces for raster data. receive
 * scans the input for one checksummed reply frame. Streams are fetched under the monitor and used
 * outside it, so a close on another thread shows up as a null stream or an IO error.
 */
package jp.co.lorletia.tepraprint.sdk.android.androidcore;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

import jp.co.lorletia.tepraprint.sdk.TepraPrintLogger;

//プリンターとの接続 (オフラインプリンター、各接続の基底クラス)
public class DeviceConnection {

	private final String TAG = getClass().getSimpleName();
	private static final int RECEIVE_TIMEOUT = 3000;
	private static final int RASTER_BLOCK_SIZE = 1024;

	AccessManager accessManager;
	Map<String, String> printerInfo;
	/**
	 * While this is set, close() does nothing; only compulsionClose ends the link.
	 */
	boolean printProcessing = false;	// ジョブがポートを使用中

	private Closeable _transport;
	private InputStream _inputStream;
	private OutputStream _outputStream;

	public DeviceConnection(Map<String, String> printerInfo){
		this.printerInfo = printerInfo;
		accessManager = new AccessManager(this);
	}

	/**
	 * 接続されていない場合は接続する。オフラインプリンターには接続先が無い。
	 * @return 接続されていればtrue
	 */
	public boolean open(){
		return isOpen();
	}

	synchronized boolean isOpen(){
		return _transport != null;
	}

	synchronized void setTransport(Closeable transport, InputStream inputStream, OutputStream outputStream){
		_transport = transport;
		_inputStream = inputStream;
		_outputStream = outputStream;
	}

	//ジョブがポートを使用中は閉じない
	public void close(){
		if(printProcessing){
			return;
		}
		compulsionClose();
	}

	public synchronized void compulsionClose(){
		if(_transport == null){
			return;
		}
		try {
			// Buffered bytes are flushed before closing; a failed flush is ignored so that the
			// close still happens.
			_outputStream.flush();
		} catch (IOException e) {
		}
		try {
			_transport.close();
		} catch (IOException e) {
			TepraPrintLogger.w(TAG, "close error", e);
		}
		setTransport(null, null, null);
	}

	public boolean send(byte[] data, int length){
		return send(data, length, false);
	}

	//rasterの場合は1024バイトずつ送信する
	public boolean send(byte[] data, int length, boolean raster){
		OutputStream out;
		synchronized (this) {
			out = _outputStream;
		}
		if(out == null){
			return false;
		}
		// Example: 2500 raster bytes go out as 1024, 1024 and 452; other data goes out in one
		// write.
		int block = raster ? RASTER_BLOCK_SIZE : length;
		try {
			for(int offset = 0; offset < length; offset += block){
				out.write(data, offset, Math.min(block, length - offset));
			}
			out.flush();
		} catch (IOException e) {
			TepraPrintLogger.w(TAG, "send error", e);
			return false;
		}
		return true;
	}

	/**
	 * 応答 1B 7B n c d1..dk s 7D を1つ受信する。commandの異なる応答は読み捨てる。
	 * @return c d1..dk、タイムアウトまたはチェックサム不一致の場合はnull
	 */
	byte[] receive(int command){
		long limit = System.currentTimeMillis() + RECEIVE_TIMEOUT;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		try {
			while(true){
				InputStream in;
				synchronized (this) {
					in = _inputStream;
				}
				if(in == null){
					return null;
				}
				// read() is only called once a byte is available, so the deadline is checked
				// between bytes and the loop does not block.
				if(in.available() == 0){
					if(System.currentTimeMillis() > limit){
						TepraPrintLogger.d(TAG, "receive timeout");
						return null;
					}
					Thread.sleep(1);
					continue;
				}
				frame.write(in.read());
				byte[] b = frame.toByteArray();
				if((b.length == 1 && b[0] != 0x1B) || (b.length == 2 && b[1] != 0x7B)){
					frame.reset();
				}
				else if(b.length > 3 && b.length == 3 + (b[2] & 0xFF)){
					frame.reset();
					int sum = 0;
					for(int i = 3; i < b.length - 2; i++){
						sum += b[i];
					}
					// A bad checksum or end byte ends the wait with null rather than searching for
					// the next frame.
					if((byte) sum != b[b.length - 2] || b[b.length - 1] != 0x7D){
						return null;
					}
					if((b[3] & 0xFF) == command){
						return Arrays.copyOfRange(b, 3, b.length - 2);
					}
				}
			}
		} catch (IOException e) {
			TepraPrintLogger.w(TAG, "receive error", e);
		} catch (InterruptedException e) {
		}
		return null;
	}
}
