/*
 * Holds one device register: a one-byte register code, its raw value bytes and an optional parsed
 * value of type T. Subclass constructors call a base constructor first, then fill registerValue
 * and parsedData, either from a given value or by reading the bytes that follow in an InputStream.
 * toBytes writes the code followed by the raw bytes.
 */
package gr.ralmetix.btagcommunicationapi.commands.registers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BTagRegisterData<T> {

    protected byte register;
    /**
     * Raw bytes written after the register code; null until a constructor sets them.
     */
    protected byte[] registerValue;
    protected T parsedData;


    public BTagRegisterData(byte register) {
        this.register = register;
    }

    public BTagRegisterData(byte register, byte... registerValue) {
        this.register = register;
        this.registerValue = registerValue;
    }

    /**
     * Stores only the code; the stream is left for the subclass constructor to read.
     */
    public BTagRegisterData(byte register, InputStream rawInput) {
        this.register = register;
    }

    /**
     * Used where the subclass derives registerValue itself from the parsed value.
     */
    public BTagRegisterData(byte register, T parsedData) {
        this.register = register;
        this.parsedData = parsedData;
    }

    public byte getRegister() {
        return register;
    }

    public byte[] getRegisterValue() {
        return registerValue;
    }

    public T getParsedData() {
        return parsedData;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(register);
            // registerValue must be set before this call; a null array throws
            // NullPointerException, which the IOException handler does not catch.
            baos.write(registerValue);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }
}
