package ralmetix.AndroidHelper.cache;

import ralmetix.AndroidHelper.lang.TimeDuration;

import java.lang.reflect.Type;

/**
 * Cache policy of one content type, registered by a cached client's prepareCacheSetup. The
 * one-argument form is not cached (every request goes to the web service); the form with a count
 * is cached, validated against the checksum method and trimmed to that many newest rows.
 */
public class CacheParameter {
	private String checksumMethodName;
	private CachedWebServiceClient.CachingMode cacheMode;
	private int numberOfItemsToKeep;
	private String contentType;
	// Read only by the TimedCache and checksum-diff paths; no constructor in use sets them.
	private TimeDuration expirationTime;
	private Type serializeFromType;
	private Type deserializeToType;

	public CacheParameter(String checksumMethodName) {
		this.checksumMethodName = checksumMethodName;
		this.cacheMode = CachedWebServiceClient.CachingMode.NoCache;
	}

	public CacheParameter(String checksumMethodName, int numberOfItemsToKeep) {
		this.checksumMethodName = checksumMethodName;
		this.cacheMode = CachedWebServiceClient.CachingMode.Cached;
		this.numberOfItemsToKeep = numberOfItemsToKeep;
	}

	/**
	 * Request content type; null means the client's JSON default. Returns this for chaining.
	 */
	public CacheParameter setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public String getChecksumMethodName() {
		return checksumMethodName;
	}

	public CachedWebServiceClient.CachingMode getCacheMode() {
		return cacheMode;
	}

	public int getNumberOfItemsToKeep() {
		return numberOfItemsToKeep;
	}

	public TimeDuration getExpirationTime() {
		return expirationTime;
	}

	public Type getSerializeFromType() {
		return serializeFromType;
	}

	public Type getDeserializeToType() {
		return deserializeToType;
	}
}
