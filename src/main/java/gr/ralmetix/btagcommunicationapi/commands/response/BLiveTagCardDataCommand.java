package gr.ralmetix.btagcommunicationapi.commands.response;

import gr.ralmetix.btagcommunicationapi.commands.BLiveTagCommand;
import gr.ralmetix.btagcommunicationapi.commands.data.BLiveTagLiveData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Live card data response; the payload holds one BLiveTagLiveData for each record parsed from the
 * stream.
 */
public class BLiveTagCardDataCommand extends BLiveTagCommand<BLiveTagLiveData[]> {

    public static final byte COMMAND_TYPE = (byte) 0xB5;

    private byte status;

    /**
     * Builds a BLiveTagCardDataCommand received from the PDA. Made to read live data.
     *
     * @param rawInput    The InputStream the command should read from.
     * @param hasLargeUID flag used to calculate the response byte length for a tag ID that
     *                    exceeds 4 bytes /32 bits (ISO standard CLT)
     */
    public BLiveTagCardDataCommand(InputStream rawInput, boolean hasLargeUID) {
        super(COMMAND_TYPE, rawInput);
        try {
            // A single status byte comes before the records. The cast keeps the low eight bits, so
            // end of stream (-1) becomes 0xFF.
            status = (byte) rawInput.read();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Read the rest of the command.
        Vector<BLiveTagLiveData> cardsData = new Vector<BLiveTagLiveData>();
        try {
            // Reading more than one packet?
            while (rawInput.available() > 1) {
                cardsData.add(new BLiveTagLiveData(rawInput, hasLargeUID));
            }
            data = new BLiveTagLiveData[cardsData.size()];
            cardsData.toArray(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a BLiveTagCardDataCommand to be send to the PDA. Made to write the data passed in.
     *
     * @param data the card data to be send.
     */
    public BLiveTagCardDataCommand(BLiveTagLiveData... data) {
        super(COMMAND_TYPE, data);
    }

    @Override
    public byte[] getBytes() {
        // Will never be requested to write this command.
        return null;
    }
}
