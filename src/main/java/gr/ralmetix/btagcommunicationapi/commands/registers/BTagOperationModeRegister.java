/*
 * Holds the device operation mode under register code 0xC1 as one byte, with constants for live,
 * store and hybrid modes.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.IOException;
import java.io.InputStream;

public class BTagOperationModeRegister extends BTagRegisterData<Byte> {

    public static final byte REGISTER = (byte) 0xC1;
    public static final byte MODE_LIVE = 0;
    public static final byte MODE_STORE = 1;
    public static final byte MODE_HYBRID = 2;

    public BTagOperationModeRegister() {
        super(REGISTER);
    }

    public BTagOperationModeRegister(byte registerValue) {
        // The byte is wrapped in a one-element array, which is the raw value toBytes writes.
        super(REGISTER, new byte[]{registerValue});
    }

    public BTagOperationModeRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            // Only the raw byte is kept; this class does not assign parsedData.
            rawInput.read(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
