/*
 * Encrypts and decrypts strings with the XTEA block cipher on 64-bit blocks, under a 128-bit key
 * derived from a string. Encrypt pads the UTF-8 bytes with NUL characters to a multiple of eight,
 * packs each block into two ints, runs encode, and emits each int as four ISO-8859-1 characters,
 * least significant byte first. Decrypt(String) reads that character format back, while
 * Decrypt(byte[]) takes raw bytes and packs each int least significant byte first. Both run decode
 * and strip trailing NULs from the UTF-8 result. FormatKey, ConvertStringToInt and
 * ConvertIntToString supply the shared key and byte-to-int conventions.
 */
package ralmetix.AndroidHelper.nfc;

import java.io.UnsupportedEncodingException;

public class XTEA
{
    public static String Encrypt(String Data, String Key)
    {
        // Empty input is rejected because it would produce no blocks.
        if (Data.length() == 0)
        {
            throw new IllegalArgumentException("Data must be at least 1 character in length.");
        }

        // setup key
        int[] formattedKey = FormatKey(Key);

        // pad to ensure data is the correct length
        byte data[] = null;

        // Appends one NUL character per pass until the UTF-8 length is a multiple of 8, since each
        // NUL adds one UTF-8 byte. A 3-byte input gets 5 NULs and becomes one block.
        while ((data == null) || (data.length % 8 != 0))
        {
            try
            {
                data = Data.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
            }

            if (data == null || data.length % 8 != 0)
            {
                Data += (char) 0x0;
            }
        }

        try
        {
            data = Data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        // encrypt the blocks
        String cipher = "";
        int[] tempData = new int[2];
        // Each 8-byte block is packed most significant byte first into two ints, encrypted in
        // place, then written out as 8 characters.
        for (int x = 0; x < data.length; x += 8)
        {
            // pack
            tempData[0] = ((data[x] & 0xFF) << 24) | ((data[x + 1] & 0xFF) << 16) | ((data[x + 2] & 0xFF) << 8) | ((data[x + 3] & 0xFF));
            tempData[1] = ((data[x + 4] & 0xFF) << 24) | ((data[x + 5] & 0xFF) << 16) | ((data[x + 6] & 0xFF) << 8) | ((data[x + 7] & 0xFF));

            // encode
            encode(tempData, formattedKey);

            // param1&param2 back to string
            cipher += ConvertIntToString(tempData[0]) + ConvertIntToString(tempData[1]);
        }

        // Cipher length in characters equals the padded byte length, since each int yields four
        // one-byte ISO-8859-1 characters.
        return cipher;
    }

    public static String Decrypt(String Data, String Key)
    {
        // setup key
        int[] formattedKey = FormatKey(Key);

        // decrypt the blocks
        int x = 0;
        String ctemp = "";
        int[] tempData = new int[2];
        // Each cipher character stands for one byte, so the plaintext byte count equals the input
        // length. The input length must be a multiple of 8, or substring throws.
        byte[] data = new byte[Data.length()];

        for (int i = 0; i < Data.length(); i += 8)
        {
            // pack
            tempData[0] = ConvertStringToInt(Data.substring(i, 4 + i));
            // pack2
            tempData[1] = ConvertStringToInt(Data.substring(i + 4, 8 + i));

            // decode
            decode(tempData, formattedKey);

            // unpack, most significant byte first
            for (int j = 3; j >= 0; j--)
            {
                data[x++] = (byte) ((tempData[0] >>> (j * 8)) & 0xFF);
            }
            for (int j = 3; j >= 0; j--)
            {
                data[x++] = (byte) ((tempData[1] >>> (j * 8)) & 0xFF);
            }
        }

        try
        {
            // Trailing NULs count as padding, so a plaintext that itself ended in NUL characters
            // loses them. If every character is NUL, charAt(-1) throws and the catch returns the
            // empty string.
            ctemp = new String(data, "UTF-8");

            // remove the padded 0x0 characters from string
            while (ctemp.charAt(ctemp.length() - 1) == (char) 0x0)
            {
                ctemp = ctemp.substring(0, ctemp.length() - 1);
            }
        }
        catch (Exception e)
        {
            ctemp = "";
        }

        return ctemp;
    }

    public static String Decrypt(byte[] data, String Key)
    {
        String ctemp;
        // Works on a copy because the decrypted bytes are written back over the buffer in place,
        // which leaves the caller's array unchanged. The array length must be a multiple of 8.
        data = data.clone();
        // setup key
        int[] formattedKey = FormatKey(Key);

        // decrypt the blocks
        int x = 0;
        int[] tempData = new int[2];
        for (int i = 0; i < data.length; i += 8)
        {
            // pack
            tempData[0] = 0;
            for (int j = 0; j < 4; j++) // pack1
            {
                // Bytes are packed least significant first here, so bytes 01 02 03 04 give
                // 0x04030201.
                tempData[0] += ((data[i + j] & 0xFF) << (j * 8));
            }

            tempData[1] = 0;
            for (int j = 0; j < 4; j++) // pack2
            {
                tempData[1] += ((data[i + 4 + j] & 0xFF) << (j * 8));
            }

            // decode
            decode(tempData, formattedKey);

            // unpack, most significant byte first
            for (int j = 3; j >= 0; j--)
            {
                data[x++] = (byte) ((tempData[0] >>> (j * 8)) & 0xFF);
            }
            for (int j = 3; j >= 0; j--)
            {
                data[x++] = (byte) ((tempData[1] >>> (j * 8)) & 0xFF);
            }
        }

        try
        {
            ctemp = new String(data, "UTF-8");

            // remove the padded 0x0 characters from string
            while (ctemp.charAt(ctemp.length() - 1) == (char) 0x0)
            {
                ctemp = ctemp.substring(0, ctemp.length() - 1);
            }
        }
        catch (Exception e)
        {
            ctemp = "";
        }

        return ctemp;
    }

    private static int[] FormatKey(String Key)
    {
        // make certain that the key is the correct length
        if (Key.length() < 16)
        {
            // Short keys are padded with spaces and longer ones are cut to 16 characters, so "abc"
            // becomes "abc" plus 13 spaces.
            int x = Key.length();
            for (; x < 16; x++)
            {
                Key += " ";
            }
        }
        else
        {
            Key = Key.substring(0, 16);
        }

        // extract each integer
        int[] formattedKey = new int[4]; // will hold the 4 (32 bit) values of
                                         // the key
        int x = 0;
        for (int i = 0; i < Key.length(); i += 4, x++)
        {
            String temp = Key.substring(i, 4 + i);
            // Each 4-character slice becomes one key word through ConvertStringToInt, least
            // significant byte first.
            formattedKey[x] = ConvertStringToInt(temp);
        }
        return formattedKey;
    }

    private static void decode(int[] v, int[] k)
    {
        int v0 = v[0];
        int v1 = v[1];
        // Starts sum at its value after encode's 32 additions, wrapped to 32 bits, so the rounds
        // are undone in reverse order.
        int sum = (0x9E3779B9 * 32) & 0xFFFFFFFF;

        for (int n = 32; n > 0; --n)
        {
            // Each step subtracts what the matching encode step added, in the opposite order: v1
            // before sum changes, v0 after.
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (k[(sum >> 11) & 3] + sum);
            sum -= 0x9E3779B9;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (k[sum & 3] + sum);
        }

        v[0] = v0;
        v[1] = v1;
    }

    private static void encode(int[] v, int[] k)
    {
        int v0 = v[0];
        int v1 = v[1];
        int sum = 0;

        for (int n = 32; n > 0; --n)
        {
            // The key word for v0 is picked from the low two bits of sum and the one for v1 from
            // bits 11 and 12. Sum advances by the round constant between the two halves.
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (k[sum & 3] + sum);
            sum += 0x9E3779B9;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (k[(sum >> 11) & 3] + sum);
        }

        v[0] = v0;
        v[1] = v1;
    }

    public static int ConvertStringToInt(String Input)
    {
        int output = 0;
        byte[] toConvert;
        try
        {
            // ISO-8859-1 maps each character to one byte. Input shorter than four bytes makes the
            // array access throw, and the partly built value is returned.
            toConvert = Input.getBytes("ISO8859-1");
            output = (toConvert[0] & 0xFF);
            output += ((toConvert[1] & 0xFF) << 8);
            output += ((toConvert[2] & 0xFF) << 16);
            output += ((toConvert[3] & 0xFF) << 24);
        }
        catch (Exception ex)
        {
        }

        return output;
    }

    public static String ConvertIntToString(int Input)
    {
        byte[] result = new byte[1];
        // Emits the low byte first, the inverse of ConvertStringToInt: 0x04030201 yields the
        // characters 0x01, 0x02, 0x03, 0x04.
        result[0] = (byte) (Input & 0xFF);
        byte[] result1 = new byte[1];
        result1[0] = (byte) ((Input >>> 8) & 0xFF);
        byte[] result2 = new byte[1];
        result2[0] = (byte) ((Input >>> 16) & 0xFF);
        byte[] result3 = new byte[1];
        result3[0] = (byte) ((Input >>> 24) & 0xFF);

        String s = "";

        try
        {
            s = new String(result, "ISO8859-1") + new String(result1, "ISO8859-1") + new String(result2, "ISO8859-1") + new String(result3, "ISO8859-1");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return s;
    }
}
