package ralmetix.AndroidHelper.lang;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptographyHelper {

	/**
	 * SHA-1 of the data as uppercase hex, the form the cache compares (case-insensitively) with the
	 * server's checksum.
	 */
	public static String generateSHA1Hash(byte[] data) throws NoSuchAlgorithmException {
		return ConversionHelper.getHexString(MessageDigest.getInstance("SHA-1").digest(data));
	}

	/**
	 * HMAC-SHA1 of the data keyed with key, as hex like the one-argument form.
	 */
	public static String generateSHA1Hash(byte[] key, byte[] data) {
		return new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmacHex(data);
	}
}
