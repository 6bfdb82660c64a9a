/*
 * Decodes a register-read response into an array of typed register objects, and can also serialise
 * such an array back to bytes. After the BLiveTagCommand constructor consumes its part of the
 * stream, the reading constructor repeatedly takes a one-byte type tag and hands the stream to the
 * matching register class, which reads that register's own payload. The static hasLargeUID flag is
 * passed only to the ID register, so callers must set it before parsing. The varargs constructor
 * stores the given registers, and getBytes writes each register's bytes in array order.
 */
package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagBuzzerDurationRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagBuzzerEnabledRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagBuzzerFrequencyRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagBuzzerVolumeRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagCompanyIdRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagEventIdRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagIdRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagLastMifareSectorRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagLastTagDownloadedRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagLastTagSentRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagNdefRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagOperationModeRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagPowerSaveRegister;
import gr.ralmetix.btagcommunicationapi.commands.registers.BTagRegisterData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class BLiveTagReadRegisterResponseCommand extends BLiveTagCommand<BTagRegisterData<?>[]> {

    /**
     * Type byte identifying this response; both constructors pass it to BLiveTagCommand.
     */
    public static final byte COMMAND_TYPE = (byte) 0xE3;

    // Flag used to calculate the response byte length for a tag ID that exceeds 4 bytes/32bits
    // (ISO standard CLT).
    public static boolean hasLargeUID = false;

    /**
     * Builds a BLiveTagReadRegisterResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagReadRegisterResponseCommand(InputStream rawInput) {
        super(COMMAND_TYPE, rawInput);

        // Read the rest of the command.
        final Vector<BTagRegisterData<?>> registers = new Vector<BTagRegisterData<?>>();
        byte registerType;
        // Parsing continues while available() reports more than one byte, so a final lone byte
        // stays unread, and if available() returns 0 no register is parsed.
        try {
            // Reading more than one register?
            while (rawInput.available() > 1) {
                // Each register begins with a one-byte tag that picks the parser, and that parser
                // reads the rest from the same stream.
                registerType = (byte) rawInput.read();
                switch (registerType) {
                    case (byte) 0xA3:
                        registers.add(new BTagBuzzerEnabledRegister(rawInput));
                        break;
                    case (byte) 0xA4:
                        registers.add(new BTagBuzzerVolumeRegister(rawInput));
                        break;
                    case (byte) 0xA5:
                        registers.add(new BTagBuzzerFrequencyRegister(rawInput));
                        break;
                    case (byte) 0xA6:
                        registers.add(new BTagBuzzerDurationRegister(rawInput));
                        break;
                    case (byte) 0xB1:
                        registers.add(new BTagLastMifareSectorRegister(rawInput));
                        break;
                    case (byte) 0xC1:
                        registers.add(new BTagOperationModeRegister(rawInput));
                        break;
                    case (byte) 0xC2:
                        registers.add(new BTagPowerSaveRegister(rawInput));
                        break;
                    case (byte) 0xC5:
                        registers.add(new BTagLastTagDownloadedRegister(rawInput));
                        break;
                    case (byte) 0xC6:
                        registers.add(new BTagLastTagSentRegister(rawInput));
                        break;
                    case (byte) 0xD1:
                        registers.add(new BTagCompanyIdRegister(rawInput));
                        break;
                    case (byte) 0xD2:
                        registers.add(new BTagEventIdRegister(rawInput));
                        break;
                    case (byte) 0xD3:
                        // Only the ID register depends on UID length; hasLargeUID is static, so
                        // one value is shared by all instances and is read at parse time.
                        registers.add(new BTagIdRegister(rawInput, hasLargeUID));
                        break;
                    case (byte) 0xE1:
                        registers.add(new BTagNdefRegister(rawInput));
                        break;
                    // An unknown tag adds nothing and any payload it has is not skipped, so the
                    // next pass treats the following byte as a tag.
                    default:
                    // Do nothing.
                }
            }
            // toArray with a zero-length array allocates a correctly sized BTagRegisterData array,
            // which is empty if no tag matched.
            data = registers.toArray(new BTagRegisterData<?>[0]);
        } catch (IOException e) {
            // An IOException is printed and data holds the registers parsed before the failure.
            e.printStackTrace();
            data = registers.toArray(new BTagRegisterData<?>[0]);
        }
    }

    /**
     * Builds a BLiveTagReadRegisterResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data the registers to be sent.
     */
    public BLiveTagReadRegisterResponseCommand(BTagRegisterData<?>... data) {
        // Stores the given registers as data for getBytes; the varargs form also accepts a
        // prebuilt array.
        super(COMMAND_TYPE, data);
    }

    @Override
    public byte[] getBytes() {
        // Create the command byte array with the correct registers.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The output is each register's getRegister bytes joined in data order, with no type byte
        // added by this method.
        for (BTagRegisterData<?> register : data) {
            baos.write(register.getRegister());
        }

        return baos.toByteArray();
    }
}
