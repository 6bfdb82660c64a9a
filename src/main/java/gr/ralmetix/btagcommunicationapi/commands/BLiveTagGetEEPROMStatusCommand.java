package gr.ralmetix.btagcommunicationapi.commands;

/**
 * Με το μύνημα αυτό ο χρήστης ζητάει την κατάσταση της EEPROM.
 */
public class BLiveTagGetEEPROMStatusCommand extends BLiveTagCommand<Void> {
	/**
	 * This command's type is: {@value}
	 */
	public static final byte COMMAND_TYPE = (byte) 0xE4;
	
	/**
	 * This constructor is meant to be used for outgoing packets.
	 * <br>
	 * <b>Calling this constructor will set the value of the <code>commandType</code> field to <code>COMMAND_TYPE</code>.</b>
	 */
	public BLiveTagGetEEPROMStatusCommand(Void data) {
		super(COMMAND_TYPE, data);
	}

	@Override
	public byte[] getBytes() {
		return new byte[] {};
	}
}
