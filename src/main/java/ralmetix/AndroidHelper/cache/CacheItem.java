/*
 * A cache row stored through ORMLite that keeps content and its parameters, along with SHA-1
 * checksums of both. Setting content with isJson true, or setting parameters, recomputes the
 * matching checksum at once, and the checksum getters compute it lazily while it is still null.
 * Checksums are taken over the UTF-8 bytes of the string, so equal strings always give equal
 * checksums, which lets items with the same parameters be matched.
 */
package ralmetix.AndroidHelper.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ralmetix.AndroidHelper.lang.CryptographyHelper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

@DatabaseTable
public class CacheItem {
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int contentType;
	@DatabaseField
	private String content;
	@DatabaseField
	private String contentChecksum;
	@DatabaseField
	private String parameterChecksum;
	@DatabaseField
	private String parameters;
	/**
	 * Defaults to the time the object is created; it is stored as text in this pattern, so
	 * fractions of a second are not kept.
	 */
	@DatabaseField(format = "yyyy/MM/dd HH:mm:ss")
	private Date retrievalDate = new Date();

	/**
	 * No-argument constructor that ORMLite uses to instantiate rows when reading them back.
	 */
	protected CacheItem() {
	}

	public CacheItem(int id, int contentType, String content, Date retrievalDate, String parameters, boolean isJson) {
		this.setContent(content, isJson);
		this.id = id;
		this.contentType = contentType;
		this.retrievalDate = retrievalDate;
		this.setParameters(parameters);
	}

	/**
	 * The id stays 0 here; since the field is a generated id, the database assigns it on insert.
	 */
	public CacheItem(int contentType, String content, String parameters, boolean isJson) {
		this.setContentType(contentType);
		this.setContent(content, isJson);
		this.setParameters(parameters);
	}

	/**
	 * Id of the cache item, primary key
	 */
	public int getId() {
		return id;
	}

	/**
	 * Id of the cache item, primary key
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * A unique content type ID
	 */
	public int getContentType() {
		return contentType;
	}

	/**
	 * A unique content type ID
	 */
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	/**
	 * Json or any format
	 */
	public String getContent() {
		return content;
	}

	public void setContent(String content, boolean isJson) {
		// Null content is rejected only for JSON; non-JSON content, even null, is stored without
		// touching the content checksum.
		if (isJson && content == null)
			throw new IllegalArgumentException("Content can not be null");
		this.content = content;

		if (isJson) {
			calculateContentChecksum();
		}
	}

	/**
	 * Date content was retrieved
	 */
	public Date getRetrievalDate() {
		return retrievalDate;
	}

	/**
	 * Date content was retrieved
	 */
	public void setRetrievalDate(Date retrievalDate) {
		this.retrievalDate = retrievalDate;
	}

	/**
	 * checksum of parameters which multiple items can have
	 */
	public String getParameterChecksum() {
		// A null checksum means it was never computed, for example on a row read back without one;
		// it stays null when parameters are null too.
		if (parameterChecksum == null)
			calculateParameterChecksum();
		return parameterChecksum;
	}

	private void setParameterChecksum(String parameterChecksum) {
		this.parameterChecksum = parameterChecksum;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
		// Clearing first means null parameters leave no checksum of the previous parameters
		// behind.
		setParameterChecksum(null);
		calculateParameterChecksum();
	}

	public String getContentChecksum() {
		if (this.contentChecksum == null) {
			calculateContentChecksum();
		}
		return contentChecksum;
	}

	public void setContentChecksum(String contentChecksum) {
		if (contentChecksum == null)
			throw new IllegalArgumentException("Content checksum can not be null");
		this.contentChecksum = contentChecksum;
	}

	/**
	 * Returns null for null input or when hashing fails; otherwise, for "abc" the result is the
	 * SHA-1 of its three UTF-8 bytes.
	 */
	public static String calculateChecksum(String content) {
		String ret = null;
		if (content != null) {
			try {
				ret = CryptographyHelper.generateSHA1Hash(content.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Does nothing when content is null, so that path never reaches setContentChecksum's null
	 * check.
	 */
	public void calculateContentChecksum() {
		if (this.content != null) {
			setContentChecksum(calculateChecksum(this.content));
		}
	}

	public void calculateParameterChecksum() {
		if (parameters != null) {
			setParameterChecksum(calculateChecksum(parameters));
		}
	}
}
