/*
 * Replaces the printer thread's loop so that each queued job is written to its own new text file
 * instead of a Bluetooth stream. The parent's queue, write() and quit() still apply, start() still
 * runs this loop on a new thread, and the stored address is used as the directory for the files.
 */
package com.garvavia.bcardreader;

import android.os.Handler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * Text 'printer'. 
 * 
 *
 */
public class FilePrinter extends BluetoothPrinter {
	
	/**
	 * New instance.
	 * @param mHandler Callback.
	 */
	public FilePrinter(Handler mHandler) {
		super(mHandler);
	}
	

	/**
	 * Thread loop - prints to text file.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		String message;

		while (!quit) {
			message = null;

			synchronized  (queue) {
				// Unlike the Bluetooth loop, no open stream is needed, so a job is taken as soon
				// as it is queued.
				if (queue.size() > 0) {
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

			if (message != null) {
				// A random UUID file name means every job gets a separate file, even when two jobs
				// hold the same text.
				File textFile = new File(this.getAddress(), UUID.randomUUID().toString() + ".txt");
				FileWriter w = null;
				try {
					w = new FileWriter(textFile);
					w.write(message);
					w.flush();
					
				} catch (IOException e) {
					e.printStackTrace();
					
				}
				finally {
					try {
						w.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} // End while
	} // End run()
}
