/*
 * Holds a four-byte company identifier under register code 0xD1, converted between a Long and its
 * raw bytes by ConversionHelper.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

public class BTagCompanyIdRegister extends BTagRegisterData<Long> {

    public static final byte REGISTER = (byte) 0xD1;

    public BTagCompanyIdRegister() {
        super(REGISTER);
    }

    public BTagCompanyIdRegister(long companyID) {
        // The long is converted into the raw bytes that toBytes writes; parsedData is not set by
        // this constructor.
        super(REGISTER, ConversionHelper.UnsignedIntToByteArray(companyID));
    }

    public BTagCompanyIdRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[4];
        try {
            rawInput.read(registerValue);
            // The four bytes after the register code are decoded into the Long value.
            parsedData = ConversionHelper.byteArrayToUnsignedIntCompleteBytes(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
