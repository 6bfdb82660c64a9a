package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;

import java.io.InputStream;

/**
 * Acknowledgement with no payload, whether it is built from the stream or from a Void.
 */
public class BLiveTagSetTimeResponseCommand extends BLiveTagCommand<Void> {

    public static final byte COMMAND_TYPE = (byte) 0xE9;

    /**
     * Builds a BLiveTagSetTimeResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagSetTimeResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
    }

    /**
     * Builds a BLiveTagSetTimeResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data Empty Void object
     */
    public BLiveTagSetTimeResponseCommand(Void data) {
        // A Void parameter can only be null, so this form carries no data.
        super(COMMAND_TYPE, data);
    }

    /**
     * Returns null for both constructors.
     */
    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
