package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagTimeStamp;

import java.io.InputStream;

/**
 * Γράψιμο στον χρόνο συστήματος του αναγνώστη.
 */
public class BLiveTagSetTimeStampCommand extends BLiveTagCommand<BLiveTagTimeStamp> {
	private static final byte COMMAND_TYPE = (byte) 0xE8;
	
	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor
	 */
	public BLiveTagSetTimeStampCommand(byte commandType, InputStream rawInput) {
		super(commandType, rawInput);
	}
	
	/**
	 * @param data see <code>data</code> field's description for more
	 */
	public BLiveTagSetTimeStampCommand(BLiveTagTimeStamp data) {
		super(COMMAND_TYPE, data);
	}
	
	/* (non-Javadoc)
	 * @see gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		return data.toBytes();
	}

}
