/*
 * Holds a unit identifier under register code 0xD3 in one of two layouts: a 4-byte identifier
 * shown as a hex string, or, for a large UID, a 12-byte text field. The isLargeUID flag picks the
 * layout both when encoding a String and when reading from a stream. The single-argument stream
 * constructor reads the 4-byte hex form.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.nfc.NFCHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public class BTagIdRegister extends BTagRegisterData<String> {

    public static final byte REGISTER = (byte) 0xD3;

    public BTagIdRegister() {
        super(REGISTER);
    }

    public BTagIdRegister(String unitID, boolean isLargeUID) throws DecoderException {
        // A large UID is right-padded with spaces to at least 12 characters and taken as text
        // bytes. Otherwise the string is decoded as hex, so "0A1B2C3D" gives four bytes, and a
        // non-hex or odd-length string throws DecoderException.
        super(REGISTER, (isLargeUID) ? StringUtils.rightPad(unitID, 12).getBytes() : Hex.decodeHex(unitID.toCharArray()));
    }

    public BTagIdRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[4];
        try {
            rawInput.read(registerValue);
            parsedData = NFCHelper.getHexString(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public BTagIdRegister(InputStream rawInput, boolean isLargeUID) {
        super(REGISTER, rawInput);
        // The buffer size sets how many bytes are read: 12 for a large UID, 4 otherwise.
        if (isLargeUID) registerValue = new byte[12];
        else registerValue = new byte[4];

        try {
            rawInput.read(registerValue);
            if (isLargeUID) parsedData = new String(registerValue);
            else parsedData = NFCHelper.getHexString(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
