package gr.ralmetix.btagcommunicationapi.commands;

import java.io.InputStream;

/**
 * Πακέτο με μη αναμενόμενο TFI.
 */
public class BLiveTagErrorCommand extends BLiveTagCommand<Void> {

	/**
	 * @param rawInput this method invokes the <code>BLiveTagCommands</code> two-parametered constructor
	 */
	public BLiveTagErrorCommand(byte commandType, InputStream rawInput) {
		super(commandType, rawInput);
	}
	
	/**
	 * @param data this method invokes the <code>BLiveTagCommands</code> two-parametered constructor
	 */
	public BLiveTagErrorCommand(byte commandType, Void data) {
		super(commandType, data);
	}

	@Override
	public byte[] getBytes() {
		return null;
	}

}
