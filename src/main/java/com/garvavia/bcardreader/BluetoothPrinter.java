package com.garvavia.bcardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

/**
 *
 * This class opens/control the communication to a serial or bluetooth printer.
 *
 */
public class BluetoothPrinter implements Runnable {

	/**
	 * Bluetooth device MAC address.
	 */
	private String address;

	/**
	 * Bluetooth device connected.
	 */
	private BluetoothDevice btDevice;

	/**
	 * Bluetooth/serial socket.
	 */
	private BluetoothSocket btSocket;

	/**
	 * Output stream.
	 */
	private OutputStream outStream;

	/**
	 * Callback handler.
	 */
	private Handler btHandler = null;
	
	/**
	 * Queue for the thread.
	 */
	protected Vector<String> queue = new Vector<String>();

	/**
	 * Do we quit the thread.
	 */
	protected boolean quit;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param mHandler Object that receives the callback.
	 */
	public BluetoothPrinter(Handler mHandler) {
		btHandler = mHandler;
		this.quit = false;
	} // End BluetoothPrinter(Handler)


	/**
	 * Start thread.
	 */
	public void start() {
		// Each call starts another consumer on the same queue.
		new Thread(this).start();
	}

	
	/**
	 * Adds data in the queue.
	 * 
	 * @param value new data.
	 */
	public void write(String value) {
		// Values offered after quit() are dropped; notify wakes run() if it waits on an empty
		// queue.
		synchronized (queue) {
			if (!this.quit) {
				queue.addElement(value);
				queue.notify();
			}
		}
	}

	
	/**
	 * Sets quit to true.
	 */
	public void quit() {
		// Setting the flag under the lock and notifying wakes a waiting run() so its loop exits.
		// quit is never reset, and messages still queued are not written.
		synchronized (queue) {
			this.quit = true;
			queue.notify();
		}
	}
	

	/**
	 * Opens a connection to the printer.
	 */
	public void OpenBTConnection(final boolean showErrors) {

		// Well-known Serial Port Profile UUID, which RFCOMM serial printers advertise.
		final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		final Handler finalHandler = btHandler;
		String btAddress = "";

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (btAdapter == null) { // Is bluetooth hardware supported/configured?
			// Sent even when showErrors is false, unlike the other failures below.
			btHandler.obtainMessage(15).sendToTarget();
			return;
		}
		
		// Enable the bluetooth adapter.
		btAdapter.enable();

		// enable() returns before the adapter is on; the method waits while it is still turning
		// on, and gives up if it is then off.
		try {
			Thread.sleep(800);
		} catch (InterruptedException ie) {}

		while (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
			try {
				Thread.sleep(800);
			} catch (InterruptedException ie) {}
		}

		if (!btAdapter.isEnabled()) { // Is bluetooth adapter enabled?
			if (showErrors)
				btHandler.obtainMessage(14).sendToTarget();
			return;
		}

		if (address == null) { // Have we got an MAC address?
			if (showErrors)
				btHandler.obtainMessage(12).sendToTarget();
			return;
		}

		// Only the first 12 characters are used, paired with colons: "A1B2C3D4E5F6" becomes
		// "A1:B2:C3:D4:E5:F6". Shorter input reports code 13.
		if (address.length() >= 12) {
			for (int i = 0; i < 12; i += 2)
				btAddress += address.substring(i, i + 2) + ":";

			btAddress = btAddress.substring(0, btAddress.length() - 1);
		} else {
			if (showErrors)
				btHandler.obtainMessage(13).sendToTarget();
			return;
		}

		btDevice = btAdapter.getRemoteDevice(btAddress);
		Log.e("JKB", btDevice.getName() + " connected");

		// connect() blocks, so it runs on its own thread; the outcome reaches the handler as code
		// 16 with the device, or code 17.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Create RFCOMM socket and connect to printer.
					btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					btSocket.connect();

					// Get an output stream: from this stream we are going to
					// send data to the printer.
					outStream = btSocket.getOutputStream();
					synchronized (queue) {
						queue.notifyAll();
					}

					// Send message to the callback that we connected to the
					// printer.
					// Also, we add the BluetoothDevice object that represents
					// the printer.
					Message msg = finalHandler
							.obtainMessage(16);
					Bundle bundle = new Bundle();
					bundle.putParcelable("CONNECTED_PRINTER",
							btSocket.getRemoteDevice());
					msg.setData(bundle);
					finalHandler.sendMessage(msg);
				} catch (Exception e) {
					if (showErrors)
						finalHandler.obtainMessage(17).sendToTarget();
					e.printStackTrace();

					if (BluetoothPrinter.this.btSocket != null) {
						try {
							BluetoothPrinter.this.btSocket.close();
							BluetoothPrinter.this.btSocket = null;
						} catch (Exception es) {
							es.printStackTrace();
						}
					}
				}
			}
		});

		t.start();
	} // End OpenBTConnection()
	


	/**
	 * Outputs some data as a line to the printer.
	 * 
	 * @param value data string.
	 * @return true if output succeeded.
	 */
	public boolean println(String value) {
		boolean retVal = true;

		try {
			// Writes on the caller's thread, bypassing the queue, with the platform default
			// charset.
			outStream.write((value + "\n").getBytes());
			outStream.flush();
		} catch (Exception ex) {
			retVal = false;
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Closes the connection to the printer.
	 */
	public void CloseBTConnection() {
		// Stream first, then socket; clearing the fields lets this be called again.
		try {
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}

			if (btSocket != null) {
				this.btSocket.close();
				this.btSocket = null;
			}
		} catch (Exception ex) {

		}
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		String message;

		while (!quit) {
			message = null;

			synchronized  (queue) {
				// At most one message per pass; a pass that waits writes nothing and loops back to
				// check quit.
				if (queue.size() > 0 && outStream != null) {
					message = queue.elementAt(0);
					queue.removeElementAt(0);
				} else {
					try {
						queue.wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			try {
				// A message taken while the stream is closed is discarded, not requeued.
				if (message != null && outStream != null) {
					outStream.write(message.getBytes());
					outStream.flush();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} // End while
	} // End run()
}
