package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * Μήνυμα ACK του B-Tag. Δεν περιέχει δεδομένα.
 */
public class BLiveTagACKCommand extends BLiveTagCommand<Void> {
	/* Command Type definition */
	private static final byte COMMAND_TYPE = 0x00;

	/**
	 * @param rawInput <code>BLiveTagACKCommand</code> packets contain no data
	 */
	public BLiveTagACKCommand(InputStream rawInput) {
		super(COMMAND_TYPE, rawInput);
	}

	/**
	 * This command contains no data
	 */
	public BLiveTagACKCommand(Void data) {
		super(COMMAND_TYPE, data);
	}

	/* (non-Javadoc)
	 * @see gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		/* This command contains no data */
		return new byte[] {};
	}
}
