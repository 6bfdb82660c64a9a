/*
 * Reads a six-byte printer address either from a MIFARE Classic tag or from an NDEF payload, and
 * returns it as a twelve-digit uppercase hex string. ReadUtilityCardData stores its result in the
 * shared utilityData field and returns only a success flag. readNDEFUtilityCard returns its string
 * directly.
 */
package com.garvavia.bcardreader;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

public class UtilityCard {

    public static final String PRINTER_REC_TYPE = "application/vnd.bluetooth.ep.oob";

    private static final byte[] KEY_BYTES= { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    public UtilityData utilityData=new UtilityData();

    public boolean ReadUtilityCardData(Tag tag) {

        boolean bGoodRead=true;

        MifareClassic mifare = MifareClassic.get(tag);
        try {
            mifare.connect();

            byte[] bytes=new byte[32];
            // Blocks 1 and 2 lie in sector 0, so this authentication must come before the reads;
            // any failure jumps to the catch and the method returns false.
            mifare.authenticateSectorWithKeyB(0, KEY_BYTES);

            // read block 1,2 for Printer address
            for(int i=1;i<3;i++) {
                byte[] readBuffer = mifare.readBlock(i);
                // Block i lands at offset (i-1)*16, so block 1 fills bytes 0..15 and block 2 fills
                // bytes 16..31.
                System.arraycopy(readBuffer, 0, bytes, (i-1) * 16, 16);
            }

            // The address is set only when byte 0 is 0x13. Otherwise PrinterAddress keeps its
            // earlier value and the read still counts as good.
            if(bytes[0]==0x13) {
                utilityData.PrinterAddress = String.format("%02X%02X%02X%02X%02X%02X", bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bGoodRead=false;
        } finally {
            try {
                // Closing in finally releases the tag connection after both success and failure.
                mifare.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (bGoodRead);
    }

    public String readNDEFUtilityCard(byte[] payload){
        String mac=null;
        try {
            // address bytes 2..7 of the payload, in reverse order
            byte[] myIntArray= new byte[6];
            // i runs from 7 down to 2 while j runs 0..5, so payload[7] becomes the first byte. A
            // payload shorter than 8 bytes throws, and the method returns null.
            for (int i = 7,j=0; i >1 ; i--,j++)
            {
                myIntArray[j] = payload[i];
            }

            mac=convertToHex(myIntArray);

        }catch (Exception ex){
            ex.printStackTrace();
        }
        return mac;
    }

    private String convertToHex(byte[] byteArray) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte byte_ : byteArray) {
            int two_halfs = 0;
            // high nibble first, then low nibble
            int halfbyte = (byte_ >>> 4) & 15;
            do {{
                // Adds 48 to a nibble of 0..9 to reach '0'..'9', and 55 to a nibble of 10..15 to
                // reach 'A'..'F'; for example, 0x3C gives "3C".
                stringBuilder.append((char) (halfbyte + ((halfbyte >= 0) && (halfbyte <= 9) ? 48 : 55)));

                // two_halfs ends the loop after the second pass, which uses the low nibble.
                halfbyte = byte_ & 15;
            }
            } while (two_halfs++ < 1);
        }

        return stringBuilder.toString();
    }
}
