/*
 * Holds register 0xC5 as a two-byte value decoded to a Short. Only the empty and stream
 * constructors exist, so instances carry a value only when read.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

public class BTagLastTagDownloadedRegister extends BTagRegisterData<Short> {

    public static final byte REGISTER = (byte) 0xC5;

    public BTagLastTagDownloadedRegister() {
        super(REGISTER);
    }

    public BTagLastTagDownloadedRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[2];
        try {
            rawInput.read(registerValue);
            // The two bytes after the register code are decoded into a Short by ConversionHelper.
            parsedData = ConversionHelper.byteArrayToShort(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
