package ralmetix.AndroidHelper.lang;

import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/*
 * Das ConversionHelper soll bei den Typkonversionen helfen
 * bzw. generell diese bereitstellen.
 *
 * */
public class ConversionHelper {
	

    
    /**
     *  Zeichentabelle fuer die Hex-Darstellung.
     */
    private static final byte[] HEX_CHAR_TABLE = {
        (byte)'0', (byte)'1', (byte)'2', (byte)'3',
        (byte)'4', (byte)'5', (byte)'6', (byte)'7',
        (byte)'8', (byte)'9', (byte)'A', (byte)'B',
        (byte)'C', (byte)'D', (byte)'E', (byte)'F'
    };    

	/**
     * Converts a byte array to a hex formatted string.
	 * 
	 * @param raw byte array to convert
	 * @return hex formatted string
     */
    public static String getHexString(byte[] raw)  {
    	// raw must not be null; every byte of it is converted.
    	return getHexString(raw, raw.length);
    }
    
	/**
     * Converts a byte array to a hex formatted string.
	 * 
	 * @param raw byte array to convert
	 * @param len how many bytes to convert
	 * @return hex formatted string
     */
    public static String getHexString(byte[] raw, int len)  {
        // Two hex characters per byte, uppercase, e.g. 0x3C becomes "3C"; len must not be
        // negative.
        byte[] hex = new byte[2 * len];
        int index = 0;
        int pos = 0;

        for (byte b : raw) {
        	if(pos >= len) {
        		break;
        	}
        	pos++;
            
            // Masking stops sign extension: byte -1 becomes 255, so v >>> 4 is 15 and both table
            // indexes stay within 0-15.
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }

        return new String(hex);
    } 
    
 
    /**
     * Decoding von Hexadezimal kotierten Strings in eine Byte Array
     */
    public static byte[] decodeHexString(String hex) {
    	
    	byte[] bs = null;
    	
		try {
			// Odd-length input or a non-hex character raises DecoderException, which is caught
			// here, so callers get null and must check for it.
			bs = Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			e.printStackTrace();
		}        
		
		return bs;
    }    
    
	/**
	 * Wandelt ein Byte-Array in eine Intereger-Zahl um.
	 * 
	 * @param bytes
	 *            byte[]
	 * @return das Ergebnis
	 */
	public static int byte2int(final byte[] bytes) {
		// Big-endian: bytes[0] is the most significant. {0x00,0x00,0x01,0x02} gives 258. Needs at
		// least four bytes; any further bytes are ignored.
		return bytes[0] << 24 & 0xFF000000 | (bytes[1] & 0xFF) << 16
				| (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
	}
	
	/**
	 * Alternative Implementierung
	 * 
	 * @param bytes
	 * @return
	 */
	public static int byteArrayToInt(byte[] bytes) {
		// Little-endian, the reverse of byte2int: {0x02,0x01,0x00,0x00} gives 258.
		int intVal = (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16
				| (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF);
		return intVal;
	}

	public static long byteArrayToUnsignedInt(byte[] bytes) {
		// The four bytes go into positions 4-7 of an 8-byte buffer, so the upper four stay zero
		// and the long is never negative: {0xFF,0xFF,0xFF,0xFF} gives 4294967295. More than four
		// bytes overflow the buffer.
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/8);
		buffer.position(4);
		buffer.put(bytes);
		long intVal = buffer.getLong(0);
		return intVal;
	}	
	
	public static long byteArrayToUnsignedIntCompleteBytes(byte[] bytes) {
		byte[] completedBytes = new byte[4];
		// Left-pads with zeros to four bytes, e.g. {0x01,0x02} becomes {0,0,1,2}. More than four
		// bytes give a negative offset and throw.
		System.arraycopy(bytes,0 , completedBytes, 4-bytes.length, bytes.length);
		return byteArrayToUnsignedInt(completedBytes);	
	}
	
	public static byte[] UnsignedIntToByteArray(long uint) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE/8);
		// putLong is big-endian, so the low 32 bits sit at indexes 4-7. Higher bits are dropped,
		// so values above 0xFFFFFFFF wrap.
		buffer.putLong(uint);
		byte[] bytes = buffer.array();
		
		byte[] uintBytes = new byte[4];
		System.arraycopy(bytes,4 , uintBytes, 0, 4);
		return uintBytes;
	}	
	
	public static int byteArrayToIntCompleteBytes(byte[] bytes) {
		byte[] completedBytes = new byte[4];
		System.arraycopy(bytes,0 , completedBytes, 4-bytes.length, bytes.length);
		// Same zero padding as above, then a signed read: {0xFF} gives 255, not -1.
		return byte2int(completedBytes);	
	}
	
	
	/**
	 * Wandelt ein Integer in ein Byte-Array um.
	 * 
	 * @param i
	 *            int
	 * @return das Ergebnis
	 */
	public static byte[] int2byte(final int i) {
		final byte res[] = {(byte) ((i & 0xFF000000) >>> 24),
				(byte) ((i & 0x00FF0000) >>> 16),
				(byte) ((i & 0x0000FF00) >>> 8), (byte) (i & 0x000000FF)};

		return res;
	}
    
	/**
	 * Wandelt ein Integer in ein Byte-Array der angegebenen Laenge um
	 * (die niederwertigsten Bytes).
	 * 
	 * @param i
	 *            int
	 * @param length
	 *            Anzahl der Bytes
	 * @return das Ergebnis
	 */
	public static byte[] int2byte(final int i, final int length) {
		final byte res[] = int2byte(i);
		final byte[] resultBytes = new byte[length];
		// Keeps the last length bytes, so length must be 0-4: i = 258 with length 2 gives
		// {0x01,0x02}.
		System.arraycopy(res,4-length , resultBytes, 0, length);
		return resultBytes;
	}    
	    

	
	/**
	 * Wandelt ein Byte Array in ein short um.
	 * 
	 * @param bytes
	 *            Byte Array mit der Länge 2
	 * @return das Ergebnis
	 */
	public static short byteArrayToShort(final byte[] bytes) {
		final ByteBuffer buffer = ByteBuffer.allocate(2);
		// Big-endian; more than two bytes overflow. A single byte becomes the high byte: {0x01}
		// gives 256.
		buffer.put(bytes);
		return buffer.getShort(0);
	}

	/**
	 * Wandelt ein short in ein Byte Array um.
	 * 
	 * @param i
	 *            Der Inhalt
	 * @return das Ergebnis
	 */
	public static byte[] shortToByteArray(final short i) {
		final ByteBuffer buffer = ByteBuffer.allocate(2);
		// Big-endian: the high byte comes first.
		buffer.putShort(i);
		return buffer.array();
	}

}
