/*
 * Parses a calibration response whose payload is the two bytes after what the BLiveTagCommand
 * constructor consumes, turning them into the Integer kept in data; getBytes returns null, so this
 * class is not serialised.
 */
package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

public class BLiveTagCalibrationResponseCommand extends BLiveTagCommand<Integer> {

    public static final byte COMMAND_TYPE = (byte) 0xF5;

    public BLiveTagCalibrationResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);
        // Read the rest of the command.
        byte[] bytes = new byte[2];
        try {
            rawInput.read(bytes);
            // If the read throws, the exception is printed and data is not assigned here.
            data = ConversionHelper.byteArrayToIntCompleteBytes(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
