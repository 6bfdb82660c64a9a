/*
 * Holds the buzzer frequency under register code 0xA5 as a two-byte value, converted to and from
 * an Integer with ConversionHelper.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

public class BTagBuzzerFrequencyRegister extends BTagRegisterData<Integer> {

    public static final byte REGISTER = (byte) 0xA5;

    public BTagBuzzerFrequencyRegister() {
        super(REGISTER);
    }

    public BTagBuzzerFrequencyRegister(Integer parsedData) {
        // The integer is packed into two bytes before the base constructor stores them as the raw
        // value; only the raw bytes are kept.
        super(REGISTER, ConversionHelper.int2byte(parsedData, 2));
    }

    public BTagBuzzerFrequencyRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[2];
        try {
            rawInput.read(registerValue);
            // The two bytes after the register code are turned back into an Integer.
            parsedData = ConversionHelper.byteArrayToIntCompleteBytes(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
