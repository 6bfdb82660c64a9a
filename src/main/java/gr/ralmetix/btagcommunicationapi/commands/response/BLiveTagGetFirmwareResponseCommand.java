package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagFirmwareData;

import java.io.InputStream;

/**
 * Firmware response. The stream constructor parses the firmware data from the input, and the other
 * constructor only wraps the given data.
 */
public class BLiveTagGetFirmwareResponseCommand extends BLiveTagCommand<BLiveTagFirmwareData> {

    public static final byte COMMAND_TYPE = (byte) 0xB3;

    /**
     * Builds a BLiveTagGetFirmwareResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagGetFirmwareResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
        // Read the rest of the command.
        data = new BLiveTagFirmwareData(rawInput);
    }

    /**
     * Builds a BLiveTagGetFirmwareResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data the current firmware data.
     */
    public BLiveTagGetFirmwareResponseCommand(BLiveTagFirmwareData data) {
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
