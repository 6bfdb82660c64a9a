/*
 * Implements the Communicator operations over a Bluetooth RFCOMM socket and reports most outcomes
 * to the supplied Handler as messages coded with CommConst values. A socket comes either from
 * connectImpl, which connects out to a chosen device, or from listenForConnection, which accepts
 * one incoming client; each runs its blocking call on its own thread and then posts a connected
 * message that carries the remote device. Once connected, the caller opens the streams, and send
 * and receive then use the inherited writingStream and readingStream. disconnectImpl unregisters
 * the receiver, closes both streams and the socket, then posts a disconnected message. The socket
 * field is shared between the caller's thread and these worker threads.
 */
package ralmetix.MyFair.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ralmetix.MyFair.ExceptionHandling;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

public class BluetoothCommunicator extends Communicator {
	private Handler btHandler;
	private BluetoothServerSocket serverSocket;
	private BluetoothSocket socket;
	private final BluetoothAdapter btAdapter;
	private BroadcastReceiver btReceiver;
	private Context mainActContext;
	
	public BluetoothCommunicator(Handler mHandler, BroadcastReceiver receiver, android.content.Context activityContext) {
        super();
        serverSocket = null;
		btHandler = null;
        socket = null;
        btReceiver = null;
        mainActContext = null;
        
        // The default adapter is null on hardware without Bluetooth; enableBluetooth checks for
        // this, while the other methods call btAdapter directly.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        btHandler = mHandler;
        btReceiver = receiver;
        mainActContext = activityContext;
	}
	
	/**
	 * Returns the handler used under this class
	 * @return Handler instance of this class
	 */
	public Handler getBtHandler(){
		return btHandler;
	}
	
	/**
	 * Enables the bluetooth adapter if it is not enabled yet
	 * @return true if the enable action was requested; false if bluetooth was already enabled or an error occurred
	 */
	public boolean enableBluetooth(){
		// Stays false when Bluetooth is already on (a message is posted instead) and when the
		// adapter is missing, which lands in the catch and posts BLUETOOTH_ERROR.
		boolean result = false;
		
		try {
			if(btAdapter == null){
				throw new ExceptionHandling.NoBluetoothAdapterException("No bluetooth adapter found");
			} else {
				if(!btAdapter.isEnabled()){
					btAdapter.enable();
					result = true;
				}
				else
					btHandler.obtainMessage(CommConst.HANDLER_MSG_BLUETOOTH_ALREADY_ACTIVATED).sendToTarget();
			}
		} catch(Exception ex){
			btHandler.obtainMessage(CommConst.HANDLER_MSG_BLUETOOTH_ERROR, "Error while turning on Bluetooth").sendToTarget();
		}
		
		return result;
	}
	
	protected void connectImpl(BluetoothDevice device) throws Exception {
		try {
			// A second connect is ignored while a socket exists; closeSocket or disconnectImpl
			// must reset it to null before a new attempt.
			if(socket == null){
				socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(CommConst.SPP_UUID));
				final Thread t = new Thread(new Runnable() {
					public void run() {
						btAdapter.cancelDiscovery();
						try {
							// connect blocks until it succeeds or fails, which is why it runs on
							// its own thread; on failure the socket is closed and nulled so a
							// later connect can retry.
							socket.connect();
						}
						catch(Exception ex) {
							btHandler.obtainMessage(CommConst.HANDLER_MSG_FAIL_TO_CONNECT).sendToTarget(); 
							closeSocket();
							return;
						}
						
						//notify the handler that the device is connected via bluetooth
						Message msg = btHandler.obtainMessage(CommConst.HANDLER_MSG_SERVER_DEVICE_CONNECTED);
						Bundle bundle = new Bundle();
						bundle.putParcelable("CONNECTED_DEVICE", socket.getRemoteDevice());
						msg.setData(bundle);
						btHandler.sendMessage(msg);
					}
				});
				t.start();
			}
		}
		catch(Exception ex){
			// Failures while creating the socket reach the caller as a plain Exception with this
			// fixed message.
			throw new Exception("Error while preparing to connect to remote device.");
		}
	}
	
	protected void disconnectImpl() {
		try {
			// A failed unregister is only logged, so the rest of the teardown still runs.
			mainActContext.unregisterReceiver(btReceiver);
		} catch(Exception ex) {
			Log.w("Universal Browser", ex);
		}
		
		try {
			// Streams are closed before the socket; if any step throws, the later steps and the
			// disconnected message are skipped.
			closeConnectionInputStream();
			
			closeConnectionOutputStream();
			if(socket != null){
				socket.close();
				socket = null;
			}

			Message msg = btHandler.obtainMessage(CommConst.HANDLER_MSG_DEVICE_DISCONNECTED);
			btHandler.sendMessage(msg);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts the process of finding other bluetooth-enabled devices
	 * @throws Exception
	 */
	public void startDeviceDiscovery() throws Exception { 
		try {
			if(btAdapter.isEnabled()){
				btAdapter.startDiscovery();
			}
		}
		catch(Exception ex){
			throw new Exception("Error while attempting to start device discovery");
		}
	}
	
	/**
	 * Proceeds to stop any device discovery activity
	 */
	public void stopDeviceDiscovery(){
		btAdapter.cancelDiscovery();	
	}
	
	protected boolean openConnectionOutputStreamImpl() throws IOException {
		boolean result = false;
		
		try {
			// True only when a new stream is taken; with no socket, or a stream already open, it
			// returns false and keeps the existing stream.
			if(socket != null && writingStream == null) {
                writingStream = socket.getOutputStream();
				result = true;
			}
		}
		catch(IOException ioe) {
			throw ioe;
		}
		
		return result;
	}
	
	protected boolean openConnectionInputStreamImpl() throws IOException {
		boolean result = false;
		
		try {
			if(socket != null && readingStream == null) {
                readingStream = socket.getInputStream();
				result = true;
			}
		}
		catch(IOException ioe) {
			throw ioe;
		}
		
		return result;
	}
	
	protected void closeConnectionInputStreamImpl() throws IOException {
		try{
			if(readingStream != null) {
				readingStream.close();
                // Nulling the field lets openConnectionInputStreamImpl take a fresh stream later.
                readingStream = null;
			}
		}
		catch(IOException ex) {
			throw ex;
		}
		
	}
	
	protected void closeConnectionOutputStreamImpl() throws IOException {
		try{
			if(writingStream != null) {
				writingStream.close();
                writingStream = null;
			}
		}
		catch(IOException ex){
			throw ex;
		}

	}
	
	protected void receiveImpl() throws IOException, Exception {
		byte[] receivedData;
		Vector<byte[]> msgList = new Vector<byte[]>(); 

		if(readingStream != null){
			try {
				// Reads only what is already buffered and never waits, so the caller must poll;
				// each chunk is sized to available() at that moment, e.g. 10 bytes waiting gives
				// one 10-byte array, and 4 more arriving meanwhile add a second array of 4.
				while(readingStream.available() > 0) {
					receivedData = new byte[readingStream.available()];
					readingStream.read(receivedData);	
					msgList.add(receivedData);
				}
				
				// The handler receives the whole Vector of chunks under
				// EXTRA_BUNDLE_RECEIVED_DATA; no message is posted when nothing was waiting.
				if(msgList.size() > 0){
					final Message msg = btHandler.obtainMessage(CommConst.HANDLER_MSG_DATA_RECEIVED);
					Bundle bundle = new Bundle();
					bundle.putSerializable(CommConst.EXTRA_BUNDLE_RECEIVED_DATA, msgList);
					msg.setData(bundle);
					btHandler.sendMessage(msg);
				}
			}
			catch(IOException ex) {
				// An IOException is reported as a lost connection; any other exception is reported
				// as a parsing error.
				btHandler.obtainMessage(CommConst.HANDLER_MSG_CONNECTION_LOST).sendToTarget();
			} 
			catch (Exception ex) {
				btHandler.obtainMessage(CommConst.HANDLER_MSG_PARSING_ERROR).sendToTarget();
			}
			
		}
		
	}
	
	protected void sendImpl(byte[] packedMessage) throws Exception {
		try {
			// A null or empty message, or an output stream not yet opened, sends nothing and
			// raises no error.
			if(packedMessage != null && packedMessage.length > 0 && writingStream != null){
				writingStream.write(packedMessage);
			
                writingStream.flush();
			}

		} catch(IOException ex){
			btHandler.obtainMessage(CommConst.HANDLER_MSG_CONNECTION_LOST).sendToTarget();
		} catch (Exception ex){
			ex.printStackTrace();
			btHandler.obtainMessage(CommConst.HANDLER_MSG_GENERAL_ERROR, "Error while sending\n" + ex.getMessage()).sendToTarget();
		}
	}
	
	protected BluetoothClass.Device[] findDevicesImpl(){
		//not implemented
		return null; 
	}
	
	public void listenForConnection(){
		try {
			// The server registers the same UUID that connectImpl dials, so two instances can pair
			// as server and client.
			serverSocket = btAdapter.listenUsingRfcommWithServiceRecord(CommConst.BLUETOOTH_SERVICE, UUID.fromString(CommConst.SPP_UUID));
			
			Thread t = new Thread(new Runnable() {
				public void run() {
					try{
						while(true) {
							if(btAdapter.isDiscovering())
								btAdapter.cancelDiscovery();
							
							// accept blocks; closing the server socket through cancelListening
							// makes it throw IOException, which ends the thread without a message.
							socket = serverSocket.accept();
							if(socket != null){
								//notify the handler that a client device is connected via bluetooth
								Message msg = btHandler.obtainMessage(CommConst.HANDLER_MSG_CLIENT_DEVICE_CONNECTED);
								Bundle bundle = new Bundle();
								bundle.putParcelable("CONNECTED_DEVICE", socket.getRemoteDevice());
								msg.setData(bundle);
								btHandler.sendMessage(msg);
								try {
									// The server socket is closed after the first client, so each
									// listenForConnection call accepts at most one connection.
									cancelListening();
								} catch(IOException ex){
									throw ex;
								}
								break;
							}
						}
					}catch(IOException ex){ }
					catch (Exception e) {
						btHandler.obtainMessage(CommConst.HANDLER_MSG_GENERAL_ERROR, "Error while listening for incoming connection.").sendToTarget();
					}
				}
			});
			
			t.start();
		}
		catch (Exception ex) {
			btHandler.obtainMessage(CommConst.HANDLER_MSG_GENERAL_ERROR, "Error while listening\n" + ex.getMessage()).sendToTarget();
		}
	}
	
	/**
	 * Cancels the listening action if it is in progress
	 */
	public void cancelListening() throws Exception {
		try {
			// The null check makes repeated calls harmless.
			if(serverSocket != null){
				serverSocket.close();
				serverSocket = null;
			}
		}
		catch(IOException ex){
			throw ex;
		}
	}
	
	/**
	 * Nulling the socket is what lets connectImpl create a new one; close errors are only printed.
	 */
	public void closeSocket(){
		try {
			if(socket != null){
				socket.close();
				socket = null;
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
