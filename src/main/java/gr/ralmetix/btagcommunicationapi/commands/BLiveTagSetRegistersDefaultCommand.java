/*
 * Outgoing command of type 0xEA with an empty payload; BLiveTagPacket wraps it and parses the
 * device's 0xEB reply.
 */
package gr.ralmetix.btagcommunicationapi.commands;

public class BLiveTagSetRegistersDefaultCommand extends BLiveTagCommand<Void> {
	private static final byte COMMAND_TYPE = (byte) 0xEA;
	
	public BLiveTagSetRegistersDefaultCommand() {
		super(COMMAND_TYPE, (Void) null);
	}
	
	@Override
	public byte[] getBytes() {
		return new byte[] {};
	}

}
