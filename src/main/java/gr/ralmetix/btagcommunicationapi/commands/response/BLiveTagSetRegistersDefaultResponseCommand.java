package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;

import java.io.InputStream;

/**
 * Acknowledgement with no payload. Only the stream constructor exists, so instances are always
 * built from input.
 */
public class BLiveTagSetRegistersDefaultResponseCommand extends
        BLiveTagCommand<Void> {

    public static final byte COMMAND_TYPE = (byte) 0xEB;

    /**
     * Builds a BLiveTagSetRegistersDefaultResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagSetRegistersDefaultResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
    }

    /**
     * Returns null, so there are no payload bytes to serialize.
     */
    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
