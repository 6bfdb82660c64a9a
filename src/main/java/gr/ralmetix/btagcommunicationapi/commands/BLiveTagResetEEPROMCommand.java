package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * Επαναφορά της EEPROM.
 */
public class BLiveTagResetEEPROMCommand extends BLiveTagCommand<Void> {
	public static final byte COMMAND_TYPE = (byte) 0xB8;
	
	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor
	 */
	public BLiveTagResetEEPROMCommand(InputStream rawInput) {
		super(COMMAND_TYPE, rawInput);
	}
	
	/**
	 * This command contains no data
	 */
	public BLiveTagResetEEPROMCommand(Void data) {
		super(COMMAND_TYPE, data);
	}

	@Override
	public byte[] getBytes() {
		return new byte[] {};
	}

}
