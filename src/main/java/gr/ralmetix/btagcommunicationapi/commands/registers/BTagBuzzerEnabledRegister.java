/*
 * Maps the buzzer on/off setting under register code 0xA3 between a one-byte value, 1 for on and 0
 * for off, and a Boolean.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.IOException;
import java.io.InputStream;

public class BTagBuzzerEnabledRegister extends BTagRegisterData<Boolean> {

    public static final byte REGISTER = (byte) 0xA3;
    public static final byte VALUE_ON = 1;
    public static final byte VALUE_OFF = 0;

    public BTagBuzzerEnabledRegister() {
        super(REGISTER);
    }

    public BTagBuzzerEnabledRegister(boolean soundEnabled) {
        super(REGISTER, soundEnabled);
        // The Boolean goes to the base constructor, and the matching byte is set here so toBytes
        // has a raw value to write.
        registerValue = new byte[]{(!soundEnabled) ? VALUE_OFF : VALUE_ON};
    }

    public BTagBuzzerEnabledRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        registerValue = new byte[1];
        try {
            rawInput.read(registerValue);
            // Only a byte equal to 1 reads as enabled; 0 and every other value read as false.
            parsedData = (registerValue[0] == 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
