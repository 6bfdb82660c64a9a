package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.registers.BTagRegisterData;

import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Ανάγνωση καταχωρητών λειτουργίας.
 */
public class BLiveTagReadRegisterCommand extends BLiveTagCommand<BTagRegisterData<?>[]> {
	private static final byte COMMAND_TYPE = (byte) 0xE2;

	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor
	 */
	public BLiveTagReadRegisterCommand(InputStream rawInput) {
		super(COMMAND_TYPE, rawInput);
	}

	/**
	 * @param data see <code>data</code> field's description for more
	 */
	public BLiveTagReadRegisterCommand(BTagRegisterData<?>... data) {
		super(COMMAND_TYPE, data);
	}
	
	/* (non-Javadoc)
	 * @see gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (BTagRegisterData<?> i : data) {
			baos.write(i.getRegister());
		}
		return baos.toByteArray();
	}

}
