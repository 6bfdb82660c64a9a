/*
 * Carries an Android NdefMessage under register code 0xE1, framed with a two-byte length ahead of
 * the message bytes. The message constructor serialises it with toByteArray. The stream
 * constructor reads the length, then that many bytes, and parses them back into an NdefMessage.
 * toBytes is overridden so the written form carries the same length prefix that the stream
 * constructor expects.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import android.annotation.SuppressLint;
import android.nfc.FormatException;
import android.nfc.NdefMessage;

import ralmetix.AndroidHelper.lang.ConversionHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class BTagNdefRegister extends BTagRegisterData<NdefMessage> {

    public static final byte REGISTER = (byte) 0xE1;

    public BTagNdefRegister() {
        super(REGISTER);
    }

    @SuppressLint("NewApi")
    public BTagNdefRegister(NdefMessage ndefMessage) {
        super(REGISTER, ndefMessage.toByteArray());
    }

    @SuppressLint("NewApi")
    public BTagNdefRegister(InputStream rawInput) {
        super(REGISTER, rawInput);
        byte[] lengthBytes = new byte[2];
        int length;
        try {
            rawInput.read(lengthBytes);
            // The two length bytes are decoded into the size of the message buffer that follows
            // them.
            length = ConversionHelper.byteArrayToIntCompleteBytes(lengthBytes);
            registerValue = new byte[length];
            rawInput.read(registerValue);
            try {
                // A FormatException is caught on its own, so registerValue keeps the raw bytes
                // even when they do not parse as NDEF; parsedData then stays null.
                parsedData = new NdefMessage(registerValue);
            } catch (FormatException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the register, a two-byte length and then the NDEF message bytes.
     *
     * @return the serialized register
     */
    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The length is taken from the raw bytes, so it matches exactly what the next write
        // appends.
        byte[] lengthBytes = ConversionHelper.int2byte(registerValue.length);
        try {
            baos.write(register);
            // Only elements 2 and 3 of the converted length are written, which gives the two-byte
            // prefix that the stream constructor reads back.
            baos.write(lengthBytes[2]);
            baos.write(lengthBytes[3]);
            baos.write(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }


}
