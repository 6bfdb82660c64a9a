package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagRequestData;

import java.io.InputStream;

/**
 * Ανάγνωση δεδομένων ανταποκρινόμενων tags.
 */
public class BLiveTagRequestDataCommand extends BLiveTagCommand<BLiveTagRequestData> {
	private static byte commandType = (byte) 0xB4;
	
	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor
	 */
	public BLiveTagRequestDataCommand(byte commandType, InputStream rawInput) {
		super(commandType, rawInput);
	}
	
	/**
	 * @param data see <code>data</code> field's description for more
	 */
	public BLiveTagRequestDataCommand(BLiveTagRequestData data) {
		super(commandType, data);
	}

	/* (non-Javadoc)
	 * @see gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		return data.getBytes();
	}
}
