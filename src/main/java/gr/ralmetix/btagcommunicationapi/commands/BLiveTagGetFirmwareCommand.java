package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * Λειτουργία ανάγνωσης της έκδοσης λογισμικού.
 */
public class BLiveTagGetFirmwareCommand extends BLiveTagCommand<Void> {
	private static final byte COMMAND_TYPE = (byte) 0xB2;
	
	/**
	 * @param rawInput <code>GetFirmwareCommand</code>  packets contain no data
	 */
	public BLiveTagGetFirmwareCommand(InputStream rawInput) {
		super(COMMAND_TYPE, rawInput);
	}
	
	/**
	 * This command contains no data
	 */
	public BLiveTagGetFirmwareCommand(Void data) {
		super(COMMAND_TYPE, data);
	}
	
	@Override
	public byte[] getBytes() {
		/* This command contains no data */
		return new byte[] {};
	}

}
