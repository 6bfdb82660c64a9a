/*
 * Holds the buzzer duration setting as one byte under register code 0xA6 and maps it to a Double
 * by multiplying the raw byte by 0.1.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.IOException;
import java.io.InputStream;

public class BTagBuzzerDurationRegister extends BTagRegisterData<Double> {

    public static final byte REGISTER = (byte) 0xA6;

    public BTagBuzzerDurationRegister() {
        super(REGISTER);
    }

    public BTagBuzzerDurationRegister(Byte registerValue) {
        super(REGISTER, registerValue);
        // Each raw unit is a tenth, so a byte of 15 gives 1.5.
        parsedData = registerValue * 0.1;
    }

    public BTagBuzzerDurationRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            // The byte after the register code is read into a one-byte buffer.
            rawInput.read(registerValue);
            parsedData = registerValue[0] * 0.1;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
