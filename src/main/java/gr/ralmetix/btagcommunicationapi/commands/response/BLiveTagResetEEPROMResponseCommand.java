package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;

import java.io.InputStream;

/**
 * Acknowledgement with no payload.
 */
public class BLiveTagResetEEPROMResponseCommand extends BLiveTagCommand<Void> {

    public static final byte COMMAND_TYPE = (byte) 0xB9;

    /**
     * Builds a BLiveTagResetEEPROMResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagResetEEPROMResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
    }

    /**
     * Builds a BLiveTagResetEEPROMResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data Empty Void object.
     */
    public BLiveTagResetEEPROMResponseCommand(Void data) {
        // A Void parameter can only be null, so this form carries no data.
        super(COMMAND_TYPE, data);
    }

    @Override
    public byte[] getBytes() {
        // Unlike the null returned by the other responses here, this gives an empty array, meaning
        // zero payload bytes.
        return new byte[0];
    }
}
