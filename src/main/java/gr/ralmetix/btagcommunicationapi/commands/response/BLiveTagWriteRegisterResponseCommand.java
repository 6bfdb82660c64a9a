package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;

import java.io.InputStream;

public class BLiveTagWriteRegisterResponseCommand extends BLiveTagCommand<Void> {

    /**
     * Has the same value as the NDEF register code in BLiveTagReadRegisterResponseCommand, which
     * is matched only inside that response's payload.
     */
    public static final byte COMMAND_TYPE = (byte) 0xE1;

    /**
     * Builds a BLiveTagWriteRegisterResponseCommand received from the PDA.
     *
     * @param rawInput The InputStream the command should read from.
     */
    public BLiveTagWriteRegisterResponseCommand(InputStream rawInput) {
        // Acknowledgement with no payload; nothing beyond the superclass constructor is read.
        super(COMMAND_TYPE, rawInput);
    }

    /**
     * Builds a BLiveTagWriteRegisterResponseCommand to be send to the PDA.
     * Made to write the data passed in.
     *
     * @param data Empty Void object
     */
    public BLiveTagWriteRegisterResponseCommand(Void data) {
        // A Void parameter can only be null, so this form carries no data.
        super(COMMAND_TYPE, data);
    }

    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
