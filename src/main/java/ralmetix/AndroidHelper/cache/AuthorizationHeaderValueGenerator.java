package ralmetix.AndroidHelper.cache;

import android.content.ContentValues;
import android.os.Bundle;

import ralmetix.AndroidHelper.lang.CryptographyHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.text.StrBuilder;
import org.apache.http.Header;

public abstract class AuthorizationHeaderValueGenerator {
	public abstract Header getAuthorizationHeader(Bundle bundle);

	/**
	 * Generates the requested signature
	 *
	 * @param urlPath       Target url path (including protocol, domain and url query parameters (GET parameters)
	 * @param verb          Http operation (GET, POST, PUT, DELETE)
	 * @param normalParams  Parameters passed by url. e.g (q= hello)
	 * @param secrets       Secret arguments without which signature can not be generated
	 * @param timeStampDate Timestamp in UTC format (use UTC in both client & remote server)
	 * @return SHA1 signature
	 */
	public String generateHeaderSignature(String urlPath, String verb, ContentValues normalParams,
	                                      String[] secrets, String timeStampDate) {
		// Sorting by key makes the signature independent of ContentValues order; the server must
		// sort the same way. String.valueOf turns a null value into "null".
		TreeMap<String, String> sortedNormalParams = new TreeMap<String, String>();
		for (Map.Entry<String, Object> parameter : normalParams.valueSet()) {
			sortedNormalParams.put(parameter.getKey(), String.valueOf(parameter.getValue()));
		}
		StrBuilder secretsKey;
		secretsKey = new StrBuilder();
		secretsKey.setNullText("");
		// Secrets are joined with "&": {"a", "b"} gives key "a&b". With setNullText(""), a null
		// secret adds nothing, so {null, "b"} gives "b".
		for (String secret : secrets) {
			if (secretsKey.length() > 0) {
				secretsKey.append("&");
			}
			secretsKey.append(secret);

		}
		String secretsKeyStr = secretsKey.toString();
		byte[] secretsKeyBytes = null;
		try {
			secretsKeyBytes = secretsKeyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The base string is VERB&url&params&timestamp, e.g. "GET&http%3A%2F%2Fx%2Fy&q=hello&"
		// followed by the timestamp. The verb is uppercased, so "get" and "GET" sign the same.
		String baseSignatureString = String.format("%1$s&%2$s&%3$s&%4$s", verb.toUpperCase(),
				URLEncoder.encode(urlPath), urlEncode(sortedNormalParams), timeStampDate);
		byte[] baseSignatureBytes = null;
		try {
			baseSignatureBytes = baseSignatureString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return CryptographyHelper.generateSHA1Hash(secretsKeyBytes, baseSignatureBytes);
	}

	/**
	 * Generates the requested signature
	 *
	 * @param urlPath       Target url path (including protocol, domain and url query parameters (GET parameters)
	 * @param verb          Http operation (GET, POST, PUT, DELETE)
	 * @param normalParams  Parameters passed by url. Or Form body in POST operation
	 * @param secrets       Secret arguments without which signature can not be generated
	 * @param timeStampDate Timestamp in UTC format (use UTC in both client & remote server)
	 * @return SHA1 signature
	 */
	public String generateHeaderSignature(String urlPath, String verb, Map<String, String> normalParams,
	                                      String[] secrets, String timeStampDate) {

		// Unlike the ContentValues overload, parameters are not sorted here: the map's own
		// iteration order is what gets signed, so it must match the server's ordering.
		StrBuilder secretsKey;
		secretsKey = new StrBuilder();
		secretsKey.setNullText("");
		for (String secret : secrets) {
			if (secretsKey.length() > 0) {
				secretsKey.append("&");
			}
			secretsKey.append(secret);

		}
		String secretsKeyStr = secretsKey.toString();
		byte[] secretsKeyBytes = null;
		try {
			secretsKeyBytes = secretsKeyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String baseSignatureString = String.format("%1$s&%2$s&%3$s&%4$s", verb.toUpperCase(),
				URLEncoder.encode(urlPath), urlEncode(normalParams), timeStampDate);
		byte[] baseSignatureBytes = null;
		try {
			baseSignatureBytes = baseSignatureString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
		return CryptographyHelper.generateSHA1Hash(secretsKeyBytes, baseSignatureBytes);
	}

	/**
	 * Keys and values are form-encoded, so {"q": "hello world"} gives "q=hello+world". Pairs
	 * appear in the map's iteration order.
	 */
	public String urlEncode(Map<String, String> parameters) {
		StrBuilder parametersString = new StrBuilder();
		parametersString.setNullText("");
		Set<Map.Entry<String, String>> entries = parameters.entrySet();
		for (Map.Entry<String, String> parameter : entries) {
			if (parametersString.length() > 0) {
				parametersString.append("&");
			}
			parametersString.append(String.format("%1$s=%2$s", URLEncoder.encode(parameter.getKey()),
					URLEncoder.encode(parameter.getValue())));
		}
		return parametersString.toString();
	}
}
