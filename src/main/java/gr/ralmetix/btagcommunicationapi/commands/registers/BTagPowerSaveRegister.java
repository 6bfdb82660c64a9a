/*
 * Holds the power-save setting under register code 0xC2 as one byte, with constants for
 * photodetector-only (0) and button-only (1).
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.IOException;
import java.io.InputStream;

public class BTagPowerSaveRegister extends BTagRegisterData<Boolean> {

    public static final byte REGISTER = (byte) 0xC2;
    public static final byte VALUE_PHOTODETECTOR_ONLY = 0;
    public static final byte VALUE_BUTTON_ONLY = 1;

    public BTagPowerSaveRegister() {
        super(REGISTER);
    }

    public BTagPowerSaveRegister(byte registerValue) {
        // A byte cannot match the Boolean parameter of the base class, so it goes into the varargs
        // value array.
        super(REGISTER, registerValue);
    }

    public BTagPowerSaveRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            // The raw byte is stored as read; this class does not assign parsedData.
            rawInput.read(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
