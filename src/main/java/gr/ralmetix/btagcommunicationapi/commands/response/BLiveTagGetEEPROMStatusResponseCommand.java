package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagEEPROMStatus;

import java.io.InputStream;

/**
 * EEPROM status response. The stream constructor parses the status from the input, and the other
 * constructor only wraps the given status.
 */
public class BLiveTagGetEEPROMStatusResponseCommand extends BLiveTagCommand<BLiveTagEEPROMStatus> {

    public static final byte COMMAND_TYPE = (byte) 0xE5;

    /**
     * Builds a BLiveTagGetEEPROMStatusResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagGetEEPROMStatusResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
        // Read the rest of the command.
        data = new BLiveTagEEPROMStatus(rawInput);
    }

    /**
     * Builds a BLiveTagGetEEPROMStatusResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data the current eeprom status.
     */
    public BLiveTagGetEEPROMStatusResponseCommand(BLiveTagEEPROMStatus data) {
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
