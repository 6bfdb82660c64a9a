/*
 * Outgoing command of type 0xF8 with no payload, so its wrapped packet carries only TFI and type
 * bytes.
 */
package gr.ralmetix.btagcommunicationapi.commands;

public class BLiveTagUpgradeModeCommand extends BLiveTagCommand<Void> {
	private static final byte COMMAND_TYPE = (byte) 0xF8;
	
	public BLiveTagUpgradeModeCommand() {
		super(COMMAND_TYPE, (Void) null);
	}

	@Override
	public byte[] getBytes() {
		return new byte[] {};
	}

}
