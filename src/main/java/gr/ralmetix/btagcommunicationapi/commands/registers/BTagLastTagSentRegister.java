/*
 * Holds register 0xC6 as a two-byte value decoded to a Short. Only the empty and stream
 * constructors exist, so a value comes only from a stream.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

public class BTagLastTagSentRegister extends BTagRegisterData<Short> {

    public static final byte REGISTER = (byte) 0xC6;

    public BTagLastTagSentRegister() {
        super(REGISTER);
    }

    public BTagLastTagSentRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[2];
        try {
            rawInput.read(registerValue);
            // The two bytes after the register code become the Short value.
            parsedData = ConversionHelper.byteArrayToShort(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
