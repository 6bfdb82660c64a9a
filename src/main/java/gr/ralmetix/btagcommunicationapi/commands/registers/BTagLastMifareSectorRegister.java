/*
 * Holds a Mifare sector index under register code 0xB1 as one byte, read back from a stream as an
 * Integer.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.InputStream;

public class BTagLastMifareSectorRegister extends BTagRegisterData<Integer> {
    public static final byte REGISTER = (byte) 0xB1;

    public BTagLastMifareSectorRegister() {
        super(REGISTER);
    }

    public BTagLastMifareSectorRegister(byte sectorIndex) {
        super(REGISTER, sectorIndex);
    }

    public BTagLastMifareSectorRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            rawInput.read(registerValue);
            Byte data = registerValue[0];
            // Boxing and then intValue keep the sign, so a byte of 0x80 gives -128.
            parsedData = data.intValue();
        } catch (Exception e) {
            // Any Exception is caught here, not only IOException.
            e.printStackTrace();
        }
    }


}
