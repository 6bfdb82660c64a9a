/*
 * Builds the value for register 0xC4: a 7-byte array holding a key-type byte, KEY_A or KEY_B,
 * followed by the key decoded from hex.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import ralmetix.AndroidHelper.lang.ConversionHelper;

public class BTagMifareClassicKeyRegister extends BTagRegisterData<String> {
    public final static byte KEY_A = (byte) 0xAA;
    public final static byte KEY_B = (byte) 0xBB;
    public final static byte REGISTER = (byte) 0xC4;

    // Register value: key type byte followed by the key bytes
    public BTagMifareClassicKeyRegister(byte type, String key) {
        super(REGISTER, key);
        registerValue = new byte[7];
        registerValue[0] = type;
        byte[] keyBytes = ConversionHelper.decodeHexString(key);
        // A 6-byte key fills positions 1 to 6. A shorter key leaves trailing zeros, and a null
        // decode leaves only the type byte set.
        if (keyBytes != null) System.arraycopy(keyBytes, 0, registerValue, 1, keyBytes.length);
    }


}
