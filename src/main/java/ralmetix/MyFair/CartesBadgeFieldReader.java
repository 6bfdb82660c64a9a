/*
 * Reads fixed-width fields from a card's raw bytes and decrypts them through TeDecrypt.Decrypt,
 * using the two keys given at construction.
 */
package ralmetix.MyFair;

import android.text.TextUtils;

import com.valberex.TeDecrypt.TeDecrypt;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CartesBadgeFieldReader {
    public static final byte SPACE_ASCII_CODE = 32;

    private byte[] cardContent;
    private String cypherkey;
    private String cartesKey;

    public CartesBadgeFieldReader(byte[] cardContent, String cypherkey, String cartesKey) {
        this.cardContent = cardContent;
        this.cypherkey = cypherkey;
        this.cartesKey = cartesKey;
    }

    public String ReadField(int iFrom, int nbChars) {
        String text = "";

        try {
            // Takes nbChars bytes starting at iFrom. A bad range, a zero length or a null
            // cypherkey throws here or just below, is caught, and makes the read return an empty
            // string.
            byte[] bytetext = Arrays.copyOfRange(cardContent, iFrom, iFrom + nbChars);

            // A field whose first byte is a space, or a blank cypherkey, returns null without
            // decrypting.
            if (bytetext[0] != SPACE_ASCII_CODE && !TextUtils.isEmpty(cypherkey.trim())) {
                text = TeDecrypt.Decrypt(cartesKey, cypherkey, new String(Arrays.copyOfRange(cardContent, iFrom, iFrom + nbChars), "US-ASCII"));

                if (TextUtils.isEmpty(text.trim())) {
                    text = "";
                } else {
                    // Decrypted text that is blank, starts with ] or starts with {TE_ERROR comes
                    // back as an empty string.
                    if (text.startsWith("]")) {
                        text = "";
                    }
                    else if (text.startsWith("{TE_ERROR")) {
                        text = "";
                    }
                }
            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text.trim();
    }
}
