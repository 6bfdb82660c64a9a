package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagLiveData;

import java.io.IOException;
import java.io.InputStream;

public class BLiveTagLiveDataCommand extends BLiveTagCommand<BLiveTagLiveData> {
	// Status byte
	private byte statusByte;
	
	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor 
	 */
	public BLiveTagLiveDataCommand(byte commandType, InputStream rawInput, boolean hasLargeUID) {
		super(commandType, rawInput);
		
		try {
			// Read status byte from associated command packet
			statusByte = (byte) rawInput.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		/* Read Raw Live Data */
		data = new BLiveTagLiveData(rawInput, hasLargeUID);
	}
	
	@Override
	public byte[] getBytes() {
		return null;
	}

}
