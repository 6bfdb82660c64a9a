package ralmetix.MyFair.comm;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Public methods only delegate to the protected *Impl methods that subclasses provide. Subclasses
 * work with the two stream fields below.
 */
public abstract class Communicator {
	/**
	 * Null means the stream is not open. Implementations check for null before use and reset to
	 * null after closing, so a stream can be opened again.
	 */
	protected OutputStream writingStream;
	protected InputStream readingStream;
	
	public Communicator(){
		writingStream = null;
		readingStream = null;
	}

	/**
	 * Attempts to establish a connection with the specified bluetooth device
	 * @param device The BluetoothDevice to establish connection with
	 * @throws Exception 
	 */
	public void connect(BluetoothDevice device) throws Exception {
		connectImpl(device);
	}
	
	protected abstract void connectImpl(BluetoothDevice device) throws IOException, Exception;
	
	/**
	 * Attempts to disconnect from connected bluetooth device
	 */
	public void disconnect(){
		disconnectImpl();
	}
	
	protected abstract void disconnectImpl();
	
	/**
	 * Attempts to open the OutputStream of the current bluetooth connection
	 * @return Success status of output stream opening action
	 * @throws IOException 
	 */
	public boolean openConnectionOutputStream() throws IOException {
		return openConnectionOutputStreamImpl();
	}
	
	protected abstract boolean openConnectionOutputStreamImpl() throws IOException;
	
	/**
	 * Attempts to open the InputStream of the current bluetooth connection
	 * @return Success status of input stream opening action
	 * @throws IOException 
	 */
	public boolean openConnectionInputStream() throws IOException {
		return openConnectionInputStreamImpl();
	}
	
	protected abstract boolean openConnectionInputStreamImpl() throws IOException;
	
	/**
	 * Attempts to close the InputStream of the current bluetooth connection
	 * @throws IOException 
	 */
	public void closeConnectionInputStream() throws IOException {
		closeConnectionInputStreamImpl();
	}
	
	protected abstract void closeConnectionInputStreamImpl() throws IOException;
	
	/**
	 * Attempts to close the OutputStream of the current bluetooth connection
	 * @throws IOException 
	 */
	public void closeConnectionOutputStream() throws IOException {
		closeConnectionOutputStreamImpl();
	}
	
	protected abstract void closeConnectionOutputStreamImpl() throws IOException;
	
	/**
	 * Sends data via the bluetooth connection using the OutputStream
	 * @param message Byte array of data to send
	 * @throws IOException 
	 */
	public void send(byte[] message) throws IOException, Exception {
		sendImpl(message);
	}
	
	protected abstract void sendImpl(byte[] packedMessage) throws IOException, Exception;
	
	/**
	 * Reads the data currently available on the InputStream of the current bluetooth connection
	 * @throws IOException
	 */
	public void receive() throws IOException, Exception {
		receiveImpl();
	}
	
	protected abstract void receiveImpl() throws IOException, Exception;
}
