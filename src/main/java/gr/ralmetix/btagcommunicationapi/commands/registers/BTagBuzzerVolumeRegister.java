/*
 * Holds the buzzer volume under register code 0xA4 as one byte, which a stream read turns into an
 * Integer.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.IOException;
import java.io.InputStream;

public class BTagBuzzerVolumeRegister extends BTagRegisterData<Integer> {

    public static final byte REGISTER = (byte) 0xA4;

    public BTagBuzzerVolumeRegister() {
        super(REGISTER);
    }

    public BTagBuzzerVolumeRegister(Byte registerValue) {
        // The Byte is unboxed and passed as the single element of the base varargs value array.
        super(REGISTER, registerValue);
    }

    public BTagBuzzerVolumeRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            rawInput.read(registerValue);
            // The cast keeps the sign, so a byte of 0xFF gives -1.
            parsedData = (int)registerValue[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
