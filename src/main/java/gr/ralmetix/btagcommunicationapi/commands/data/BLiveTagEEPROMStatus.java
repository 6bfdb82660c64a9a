/*
 * Parses a storage status report from a stream into four read-only values: stored card count, used
 * space, free space and card capacity. The stream constructor reads a fixed 12-byte layout in
 * order (2, 4, 4, 2 bytes), and the getters return what was parsed.
 */
package gr.ralmetix.btagcommunicationapi.commands.data;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.DataInputStream;
import java.io.InputStream;

public class BLiveTagEEPROMStatus {

	private int numberCardsStored;
	private long usedSpace;
	private long freeSpace;
	private int maxCards;

	/**
	 * Constructor that ignores its arguments; all fields keep their default values
	 */
	@SuppressWarnings("unused")
	public BLiveTagEEPROMStatus(int numberCardsStored, long usedSpace, long freeSpace, int maxCards){
	}

	public BLiveTagEEPROMStatus(InputStream rawData){

		byte[] numberCardsStoredBytes = new byte[2];
		// The two 4-byte space values go through the unsigned conversion and are stored in long
		// fields, while the 2-byte counts use the plain int conversion.
		byte[] usedSpaceBytes = new byte[4];
		byte[] freeSpaceBytes = new byte[4];
		byte[] maxCardsBytes = new byte[2];

		try {
			// readFully blocks until each array is full and throws EOFException if the stream ends
			// first; conversion starts only after all four reads succeed, so any failure leaves
			// every field at 0.
			DataInputStream in = new DataInputStream(rawData);
			in.readFully(numberCardsStoredBytes);
			in.readFully(usedSpaceBytes);
			in.readFully(freeSpaceBytes);
			in.readFully(maxCardsBytes);
			
			numberCardsStored = ConversionHelper.byteArrayToIntCompleteBytes(numberCardsStoredBytes);
			usedSpace = ConversionHelper.byteArrayToUnsignedIntCompleteBytes(usedSpaceBytes);
			freeSpace = ConversionHelper.byteArrayToUnsignedIntCompleteBytes(freeSpaceBytes);
			maxCards = ConversionHelper.byteArrayToIntCompleteBytes(maxCardsBytes);
		} catch (Exception e) {
			//TODO: Do proper error handling
		}
	}
	
	public long getFreeSpace() {
		return freeSpace;
	}
	public int getMaxCards() {
		return maxCards;
	}
	public int getNumberCardsStored() {
		return numberCardsStored;
	}
	public long getUsedSpace() {
		return usedSpace;
	}

}
