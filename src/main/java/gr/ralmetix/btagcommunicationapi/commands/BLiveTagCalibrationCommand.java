/*
 * Outgoing command of type 0xF4 with an empty payload; BLiveTagPacket parses the matching 0xF5
 * reply.
 */
package gr.ralmetix.btagcommunicationapi.commands;

public class BLiveTagCalibrationCommand extends BLiveTagCommand<Void> {
	private static final byte COMMAND_TYPE = (byte) 0xF4;
	
	public BLiveTagCalibrationCommand() {
		super(COMMAND_TYPE, (Void) null);
	}
	
	@Override
	public byte[] getBytes() {
		return new byte[] {};
	}

}
