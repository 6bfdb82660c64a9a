package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Event ID, four bytes on the wire, exposed as a long.
 */
public class BTagEventIdRegister extends BTagRegisterData<Long> {

    public static final byte REGISTER = (byte) 0xD2;

    public BTagEventIdRegister() {
        super(REGISTER);
    }

    public BTagEventIdRegister(long eventID) {
        super(REGISTER, ConversionHelper.UnsignedIntToByteArray(eventID));
    }


    public BTagEventIdRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[4];
        try {
            rawInput.read(registerValue);
            // Decoded as an int and then widened as unsigned, matching the unsigned encoding used
            // by the long constructor.
            parsedData = ConversionHelper.byteArrayToIntCompleteBytes(registerValue) & 0xFFFFFFFFL;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
