package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * Ανάγνωση του χρόνου συσκευής.
 */
public class BLiveTagGetTimeStampCommand extends BLiveTagCommand<Void> {
	private static final byte COMMAND_TYPE = (byte) 0xE6;
	
	/**
	 * @param rawInput this method invokes the <code>BLiveTagCommands</code> two-parametered constructor
	 */
	public BLiveTagGetTimeStampCommand(byte commandType, InputStream rawInput) {
		super(commandType, rawInput);
	}
	
	/**
	 * This command contains no data
	 */
	public BLiveTagGetTimeStampCommand(Void data) {
		super(COMMAND_TYPE, data);
	}
	
	@Override
	public byte[] getBytes() {
		/* This command contains no data */
		return new byte[] {};
	}

}
