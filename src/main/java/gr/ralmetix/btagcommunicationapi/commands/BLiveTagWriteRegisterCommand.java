package gr.ralmetix.btagcommunicationapi.commands;

import gr.ralmetix.btagcommunicationapi.commands.registers.BTagRegisterData;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * Εγγραφή καταχωρητών λειτουργίας.
 */
public class BLiveTagWriteRegisterCommand extends BLiveTagCommand<BTagRegisterData[]> {
	private static final byte COMMAND_TYPE = (byte) 0xE0;
	
	/**
	 * @param rawInput this method invokes the superclass's two-parameter constructor
	 */
	public BLiveTagWriteRegisterCommand(byte commandType, InputStream rawInput) {
		super(commandType, rawInput);
	}
	
	/**
	 * @param data see <code>data</code> field's description for more
	 */
	public BLiveTagWriteRegisterCommand(BTagRegisterData... data) {
		super(COMMAND_TYPE, data);
	}

	/* (non-Javadoc)
	 * @see gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (BTagRegisterData i : data) {
			try {
				baos.write(i.toBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return baos.toByteArray();
	}
}
