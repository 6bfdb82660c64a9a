package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagTimeStamp;

import java.io.InputStream;

/**
 * Time response. The stream constructor parses the timestamp from the input, and the other
 * constructor only wraps the given timestamp.
 */
public class BLiveTagGetTimeResponseCommand extends BLiveTagCommand<BLiveTagTimeStamp> {

    public static final byte COMMAND_TYPE = (byte) 0xE7;

    /**
     * Builds a BLiveTagGetTimeResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagGetTimeResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
        // Read the rest of the command.
        data = new BLiveTagTimeStamp(rawInput);
    }

    /**
     * Builds a BLiveTagGetTimeResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data the current PDA's live date/time.
     */
    public BLiveTagGetTimeResponseCommand(BLiveTagTimeStamp data) {
        super(COMMAND_TYPE, data);
    }

    /**
     * Returns null whichever constructor built the instance.
     */
    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
