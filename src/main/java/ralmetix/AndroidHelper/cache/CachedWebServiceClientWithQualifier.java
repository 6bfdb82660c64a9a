/*
 * Wraps the inherited web service calls with a database-backed response cache keyed by integer
 * content type and by request. Each content type gets a CacheParameter, registered by the subclass
 * through prepareCacheSetup, which picks the caching mode, the checksum method and the retention
 * rules. The entry points look up that parameter and resolve a checksum method path. They then
 * route to one of three paths: a plain uncached call, a cached call that compares a server-side
 * content hash against the stored row, or an extended call that posts stored checksums and gets
 * back a data diff. Rows are read, pruned, inserted and updated through the shared dbHelper.
 * Results come back as CacheOperationResult objects that carry raw content or data plus any server
 * commands.
 */
package ralmetix.AndroidHelper.cache;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;

import ralmetix.AndroidHelper.webservices.GsonUtils;
import ralmetix.AndroidHelper.webservices.OperationResult;
import ralmetix.AndroidHelper.webservices.WebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

/**
 * Subclasses implement only prepareCacheSetup; every request method below looks up its
 * CacheParameter by the integer content type the subclass registered there.
 */
public abstract class CachedWebServiceClientWithQualifier extends WebServiceClient {
	/**
	 * A null gson falls back to GsonUtils.createGson(), and a null checksumMethodName overwrites
	 * the "checksum" default with null. The final step hands an empty SparseArray to
	 * setCacheSetup, which calls the subclass's prepareCacheSetup during construction, before any
	 * subclass field initializers or constructor body have run, so that hook can rely only on its
	 * argument and on fields set here.
	 */
	public CachedWebServiceClientWithQualifier(String webAddress, ICacheDatabaseHelper<?> dbHelper, String qualifier, String checksumMethodName, Gson gson, boolean isDebug) {
		super(webAddress, isDebug);

		this.dbHelper = dbHelper;
		
		this.checksumMethodName = checksumMethodName;
		this.gson = gson == null ? GsonUtils.createGson() : gson;
		
		this.checksumMethodQualifier = qualifier;
		
		SparseArray<CacheParameter> setup = new SparseArray<CacheParameter>();
		setCacheSetup(setup);
	}
	
	/**
	 * Only the InputStream request path reads this flag; the String-form paths ignore it. It is
	 * synchronized together with the private getter, so a change made on another thread is seen by
	 * the next request.
	 */
	public synchronized void setDoNotCheckCache(boolean doNotCheckCache) {
		this.doNotCheckCache = doNotCheckCache;
	}
	
	private synchronized boolean getDoNotCheckCache() {
		return this.doNotCheckCache;
	}
	
	/**
	 * Same as the full constructor with debug logging turned off.
	 */
	public CachedWebServiceClientWithQualifier(String webAddress, ICacheDatabaseHelper<?> dbHelper, String qualifier, String checksumMethodName, Gson gson) {
		this(webAddress, dbHelper, qualifier, checksumMethodName, gson, false);
	}
	
	/**
	 * Fallback checksum path, used when a resolved path is null or when a qualifier is given but
	 * the content type names no checksum method. The constructor always overwrites this
	 * initializer, because field initializers run before the constructor body.
	 */
	private String checksumMethodName = "checksum";
	protected ICacheDatabaseHelper<?> dbHelper;
	private Gson gson;

	/**
	 * When non-null it is prefixed to every non-null resolved checksum path; for example, cq
	 * combined with q/checksum gives cq/q/checksum.
	 */
	private String checksumMethodQualifier = null; 

	// When set, the stream-based requests skip the cache and always call the web service
	private boolean doNotCheckCache = false;
	
	/**
	 * Maps each content type key to its CacheParameter. It is null until setCacheSetup stores it,
	 * and every request method throws a RuntimeException while it is null or has no entry for the
	 * requested key.
	 */
	private SparseArray<CacheParameter> cacheSetup;

	/**
	 * Returns the stored array itself, so entries changed through it affect later requests.
	 */
	public SparseArray<CacheParameter> getCacheSetup() {
		return cacheSetup;
	}

	/**
	 * The subclass fills the array in place before it is stored; calling this again replaces the
	 * whole setup.
	 */
	protected void setCacheSetup(SparseArray<CacheParameter> cacheSetup) {
		prepareCacheSetup(cacheSetup);
		this.cacheSetup = cacheSetup;
	}

	/**
	 * GET with no qualifier and no body; for Cached content types the server checksum is still
	 * consulted, because returnCacheOnly is false.
	 */
	protected CacheOperationResult requestData(int contentType, String methodUrl,
			ContentValues queryParameters, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		return requestData(null, contentType, methodUrl, queryParameters, null, WebMethod.GET, auth, false);
	}

	protected CacheOperationResult requestData(int contentType, String methodUrl,
			ContentValues queryParameters, String form, WebMethod method, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		return requestData(null, contentType, methodUrl, queryParameters, form, method, auth, false);
	}
	
	/**
	 * GET with a qualifier. With returnCacheOnly set, a Cached content type that already has a
	 * stored row is answered from the database without any network call.
	 */
	protected CacheOperationResult requestData(String qualifier, int contentType, String methodUrl,
			ContentValues queryParameters, Header auth, boolean returnCacheOnly) throws URISyntaxException, IOException, HttpResponseException, Exception {
		return requestData(qualifier, contentType, methodUrl, queryParameters, null, WebMethod.GET, auth, returnCacheOnly);
	}
	
	/**
	 * Resolves the checksum path, then dispatches on the content type's cache mode. Only the
	 * Cached mode honours returnCacheOnly; TimedCache always asks the server for a checksum, and
	 * NoCache always calls the method directly.
	 */
	protected CacheOperationResult requestData(String qualifier, int contentType, String methodUrl,
			ContentValues queryParameters, String form, WebMethod method, Header auth, boolean returnCacheOnly) throws URISyntaxException, IOException, HttpResponseException, Exception {
		if (cacheSetup == null) {
			throw new RuntimeException("Cache must be setup prior to requesting data");
		}
		final CacheParameter param = cacheSetup.get(contentType);
		if (param == null) {
			throw new RuntimeException("Cache setup item not found for specified contentType"); 
		}
		
		// With qualifier q and no per-type checksum name, csm becomes q/checksum (the client
		// default). With a null qualifier it is just the per-type name, which may be null. A null
		// csm skips the outer prefix, and requestDataCached then falls back to the bare default
		// name without checksumMethodQualifier.
		String csm = null;
		if (qualifier != null) {
			csm = qualifier + "/" + (param.getChecksumMethodName() != null ? param.getChecksumMethodName() : this.checksumMethodName);
		} else {
			csm = param.getChecksumMethodName();
		}
		if (csm != null) {
			if (checksumMethodQualifier != null) {
				csm = checksumMethodQualifier + "/" + csm; 
			}
		}
		
		final CachedWebServiceClient.CachingMode mode = param.getCacheMode();
		CacheOperationResult res = null;
		switch (mode) {
		case Cached:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth, returnCacheOnly);
			break;
		case NoCache:
			res = requestDataNoCache(methodUrl, queryParameters, param, form, method, auth, false);
			break;
		case TimedCache:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth, false);
			break;
		default:
			throw new RuntimeException("Selected caching mode is not supported");
		}
		
		return res;
	}
	
	/**
	 * Same resolution and dispatch as the String-form requestData, but only the NoCache mode asks
	 * callWebService for a zipped call. Both cached modes pass false for zipped and false for
	 * cache-only.
	 */
	protected CacheOperationResult requestDataZipped(String qualifier, int contentType, String methodUrl,
			ContentValues queryParameters, String form, WebMethod method, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		if (cacheSetup == null) {
			throw new RuntimeException("Cache must be setup prior to requesting data");
		}
		final CacheParameter param = cacheSetup.get(contentType);
		if (param == null) {
			throw new RuntimeException("Cache setup item not found for specified contentType"); 
		}
		
		String csm = null;
		if (qualifier != null) {
			csm = qualifier + "/" + (param.getChecksumMethodName() != null ? param.getChecksumMethodName() : this.checksumMethodName);
		} else {
			csm = param.getChecksumMethodName();
		}
		if (csm != null) {
			if (checksumMethodQualifier != null) {
				csm = checksumMethodQualifier + "/" + csm; 
			}
		}
		
		final CachedWebServiceClient.CachingMode mode = param.getCacheMode();
		CacheOperationResult res = null;
		switch (mode) {
		case Cached:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth, false);
			break;
		case NoCache:
			res = requestDataNoCache(methodUrl, queryParameters, param, form, method, auth, true);
			break;
		case TimedCache:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth, false);
			break;
		default:
			throw new RuntimeException("Selected caching mode is not supported");
		}
		
		return res;
	}
	
	/**
	 * InputStream body variant. It takes no cache-only flag; instead the client-wide
	 * doNotCheckCache flag decides whether stored rows are used at all.
	 */
	protected CacheOperationResult requestData(String qualifier, int contentType, String methodUrl,
			ContentValues queryParameters, InputStream form, WebMethod method, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		if (cacheSetup == null) {
			throw new RuntimeException("Cache must be setup prior to requesting data");
		}
		final CacheParameter param = cacheSetup.get(contentType);
		if (param == null) {
			throw new RuntimeException("Cache setup item not found for specified contentType"); 
		}
		
		String csm = null;
		if (qualifier != null) {
			csm = qualifier + "/" + (param.getChecksumMethodName() != null ? param.getChecksumMethodName() : this.checksumMethodName);
		} else {
			csm = param.getChecksumMethodName();
		}
		if (csm != null) {
			if (checksumMethodQualifier != null) {
				csm = checksumMethodQualifier + "/" + csm; 
			}
		}
		
		final CachedWebServiceClient.CachingMode mode = param.getCacheMode();
		CacheOperationResult res = null;
		switch (mode) {
		case Cached:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth);
			break;
		case NoCache:
			res = requestDataNoCache(methodUrl, queryParameters, param, form, method, auth);
			break;
		case TimedCache:
			res = requestDataCached(csm, contentType, methodUrl, queryParameters, param, form, method, auth);
			break;
		default:
			throw new RuntimeException("Selected caching mode is not supported");
		}
		
		return res;
	}
	
	/**
	 * Bypasses the database entirely: the raw response goes straight into the result, and commands
	 * stay unset.
	 */
	private CacheOperationResult requestDataNoCache(String methodUrl,
			ContentValues queryParameters, CacheParameter param, String form, WebMethod method, Header auth, boolean zipped) throws URISyntaxException, IOException, HttpResponseException, Exception {
		CacheOperationResult cacheRes = new CacheOperationResult();
		
		String ws = callWebService(methodUrl, queryParameters, form, method, param.getContentType(), auth, zipped);
		cacheRes.setOperationResultRaw(ws);
		
		return cacheRes;
	}
	
	private CacheOperationResult requestDataNoCache(String methodUrl,
			ContentValues queryParameters, CacheParameter param, InputStream form, WebMethod method, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		CacheOperationResult cacheRes = new CacheOperationResult();
		
		String ws = callWebService(methodUrl, queryParameters, form, method, param.getContentType(), auth);
		cacheRes.setOperationResultRaw(ws);
		
		return cacheRes;
	}
	
	/**
	 * The cache key is the checksum of the request path and query relative to webAddress, so the
	 * same method with different parameters gets separate rows. On a miss, the real method is
	 * called and a new row is inserted. On a hit, the checksum method is asked for the current
	 * content hash, and the stored row is either reused or refreshed.
	 */
	private CacheOperationResult requestDataCached(String checkSumMethodName, int contentType, String methodUrl,
			ContentValues queryParameters, CacheParameter param, String form, WebMethod method, Header auth, boolean cacheOnly) throws URISyntaxException, IOException, HttpResponseException, Exception {
		final String contentTypeStr = param.getContentType();
		CacheOperationResult cacheRes = new CacheOperationResult();
		
		Uri.Builder builder = this.webAddress.buildUpon();
		builder.appendEncodedPath(methodUrl);
		// Null parameter values become empty strings, so a key with a null value and the same key
		// with "" produce the same cache key.
		Iterator<Map.Entry<String, Object>> it = queryParameters.valueSet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> pair = (Map.Entry<String, Object>)it.next();
			builder.appendQueryParameter(pair.getKey(), pair.getValue() != null ? String.valueOf(pair.getValue()) : "");
		}
		final String query = builder.build().toString();
		// Uri.Builder joins the base and methodUrl with a slash, so for methodUrl items and
		// parameter a=1 the short form is items?a=1, with the base address and its slash stripped
		// off.
		final String queryShort = query.replace(this.webAddress.toString() + "/", "");

		// cv is the parameter set for the checksum call: the URL-encoded short request plus rs
		// copied from the caller's parameters (null if absent). The checksum method identifies the
		// content through these instead of through the original parameters.
		ContentValues cv = new ContentValues();
		cv.put("url", java.net.URLEncoder.encode(queryShort, "UTF-8"));
		cv.put("rs", queryParameters.getAsString("rs"));
		
		final String md5 = CacheItem.calculateChecksum(queryShort);
		
		List<CacheItem> items = null;
		if (debug) {
			Log.i(getClass().getCanonicalName(), "Query parameters: " + queryShort);
			Log.i(getClass().getCanonicalName(), "Parameter checksum: " + md5);
		}
		
		// Cached reads first and then prunes the content type down to its configured number of
		// rows. TimedCache first drops rows older than now minus the expiration time and then
		// reads, so an expired row counts as a miss. NoCache leaves items null, which forces a web
		// call.
		switch (param.getCacheMode()) {
		case Cached:
			items = dbHelper.getCacheItems(contentType, md5);
			dbHelper.deleteCacheItems(param.getNumberOfItemsToKeep(), contentType);
			break;
		case NoCache:
			break;
		case TimedCache:
			Date olderThan = param.getExpirationTime().subtractFromDate(new Date());
			dbHelper.deleteCacheItems(olderThan, contentType);
			items = dbHelper.getCacheItems(contentType, md5);
			break;
		default:
			break;
		}
		
		if (items == null || items.isEmpty()) {
			if (debug) {
				Log.i(getClass().getCanonicalName(), "no cached elements for this query - return web service elements");
			}
			// The real call uses the caller's full parameters, not the checksum set built above.
			cv = queryParameters;
			String ws = callWebService(methodUrl, cv, form, method, contentTypeStr, auth, false);
			final CacheItem cacheItem = new CacheItem(contentType, ws, queryShort, true);
			dbHelper.insertCacheItem(cacheItem);
			cacheRes.setOperationResultRaw(ws);
		} else {
			String contentMd5 = null;
			Command[] commands = null;
			// With cacheOnly set, no network call happens here: contentMd5 stays null and the
			// stored content is returned as is.
			if (!cacheOnly) {
				try {
					String wsMd5 = callWebService((checkSumMethodName == null ? this.checksumMethodName : checkSumMethodName), cv, form, method, contentTypeStr, auth, false);
					ChecksumResult res = gson.fromJson(wsMd5, ChecksumResult.class);
					contentMd5 = res.getData().getHash();
					commands = res.getData().getCommands();
				} catch (Exception ex) {
					ex.printStackTrace();
					cacheRes.setCacheCallSuccessful(false);
					cacheRes.setException(ex);
				}
			}
			// Only the first matching row is examined; the break at the end of the body leaves the
			// loop after one pass.
			Iterator<CacheItem> itemIterator = items.iterator();
			while (itemIterator.hasNext()) {
				final CacheItem cacheItem = itemIterator.next();
				if (debug) {
					Log.i(getClass().getCanonicalName(), "Content checksum of Web Service: " + contentMd5);
					Log.i(getClass().getCanonicalName(), "Content checksum of database element: " + cacheItem.getContentChecksum());
				}
				
				if (contentMd5 == null) {
					if (debug) {
						Log.i(getClass().getCanonicalName(), "Content checksum call failed - returning existing cached elements for this query");
					}
					cacheRes.setCommands(commands);
					cacheRes.setOperationResultRaw(cacheItem.getContent());
				} else {
					// The comparison ignores case, so a hex hash in either case matches. On a
					// match only the retrieval date is refreshed. On a mismatch the full method is
					// called again and its response overwrites the row's content.
					if (contentMd5.equalsIgnoreCase(cacheItem.getContentChecksum())) {
						if (debug) {
							Log.i(getClass().getCanonicalName(), "Content checksum equal - returning existing cached elements for this query");
						}
						cacheItem.setRetrievalDate(new Date());
						dbHelper.updateCacheItem(cacheItem);
						cacheRes.setCommands(commands);
						cacheRes.setOperationResultRaw(cacheItem.getContent());
					} else {
						if (debug) {
							Log.i(getClass().getCanonicalName(), "Content checksum different - return web service elements");
						}
						String ws = callWebService(methodUrl, queryParameters, form, method, contentTypeStr, auth, false);
						cacheItem.setContent(ws, true);
						cacheItem.setRetrievalDate(new Date());
						dbHelper.updateCacheItem(cacheItem);
						cacheRes.setCommands(commands);
						cacheRes.setOperationResultRaw(ws);
					}
				}
				break;
			}
		}
		
		return cacheRes;
	}
	
	/**
	 * Same flow as the String-form cached request, with two differences. When doNotCheckCache is
	 * set, stored rows are discarded, so the method is always called and a new row is inserted.
	 * The body stream is also buffered so it can be sent more than once.
	 */
	private CacheOperationResult requestDataCached(String checkSumMethodName, int contentType, String methodUrl,
			ContentValues queryParameters, CacheParameter param, InputStream form, WebMethod method, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		final String contentTypeStr = param.getContentType();
		CacheOperationResult cacheRes = new CacheOperationResult();
		
		Uri.Builder builder = this.webAddress.buildUpon();
		builder.appendEncodedPath(methodUrl);
		Iterator<Map.Entry<String, Object>> it = queryParameters.valueSet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> pair = (Map.Entry<String, Object>)it.next();
			builder.appendQueryParameter(pair.getKey(), pair.getValue() != null ? String.valueOf(pair.getValue()) : "");
		}
		final String query = builder.build().toString();
		final String queryShort = query.replace(this.webAddress.toString() + "/", "");

		ContentValues cv = new ContentValues();
		cv.put("url", java.net.URLEncoder.encode(queryShort, "UTF-8"));
		cv.put("rs", queryParameters.getAsString("rs"));
		
		final String md5 = CacheItem.calculateChecksum(queryShort);
		
		List<CacheItem> items = null;
		if (debug) {
			Log.i(getClass().getCanonicalName(), "Query parameters: " + queryShort);
			Log.i(getClass().getCanonicalName(), "Parameter checksum: " + md5);
		}
		
		switch (param.getCacheMode()) {
		case Cached:
			items = dbHelper.getCacheItems(contentType, md5);
			dbHelper.deleteCacheItems(param.getNumberOfItemsToKeep(), contentType);
			break;
		case NoCache:
			break;
		case TimedCache:
			Date olderThan = param.getExpirationTime().subtractFromDate(new Date());
			dbHelper.deleteCacheItems(olderThan, contentType);
			items = dbHelper.getCacheItems(contentType, md5);
			break;
		default:
			break;
		}
	
		// Treating the lookup as empty sends the request down the miss path even when matching
		// rows exist.
		if (getDoNotCheckCache()) {
			items = null;
		}
		
		if (items == null || items.isEmpty()) {
			if (debug) {
				Log.i(getClass().getCanonicalName(), "no cached elements for this query - return web service elements");
			}
			cv = queryParameters;
			// On a miss the caller's stream is passed straight through without buffering.
			String ws = callWebService(methodUrl, cv, form, method, contentTypeStr, auth);
			final CacheItem cacheItem = new CacheItem(contentType, ws, queryShort, true);
			dbHelper.insertCacheItem(cacheItem);
			cacheRes.setOperationResultRaw(ws);
		} else {
			String contentMd5 = null;
			Command[] commands = null;
			// An InputStream can be read only once, so the body is copied into memory first. Each
			// call below gets a fresh ByteArrayInputStream over the same bytes, which keeps the
			// checksum call and any refetch identical. A null form stays null.
			final byte[] body = readBody(form);
			// Reads the flag again; if another thread set it after the check above, the checksum
			// call is skipped and the stored content is returned.
			if (!getDoNotCheckCache()) {
				try {
					String wsMd5 = callWebService((checkSumMethodName == null ? this.checksumMethodName : checkSumMethodName), cv, body == null ? null : new ByteArrayInputStream(body), method, contentTypeStr, auth);
					ChecksumResult res = gson.fromJson(wsMd5, ChecksumResult.class);
					contentMd5 = res.getData().getHash();
					commands = res.getData().getCommands();
				} catch (Exception ex) {
					ex.printStackTrace();
					cacheRes.setCacheCallSuccessful(false);
					cacheRes.setException(ex);
				}
			}
			Iterator<CacheItem> itemIterator = items.iterator();
			while (itemIterator.hasNext()) {
				final CacheItem cacheItem = itemIterator.next();
				if (debug) {
					Log.i(getClass().getCanonicalName(), "Content checksum of Web Service: " + contentMd5);
					Log.i(getClass().getCanonicalName(), "Content checksum of database element: " + cacheItem.getContentChecksum());
				}
				
				if (contentMd5 == null) {
					if (debug) {
						Log.i(getClass().getCanonicalName(), "Content checksum call failed - returning existing cached elements for this query");
					}
					cacheRes.setCommands(commands);
					cacheRes.setOperationResultRaw(cacheItem.getContent());
				} else {
					if (contentMd5.equalsIgnoreCase(cacheItem.getContentChecksum())) {
						if (debug) {
							Log.i(getClass().getCanonicalName(), "Content checksum equal - returning existing cached elements for this query");
						}
						cacheItem.setRetrievalDate(new Date());
						dbHelper.updateCacheItem(cacheItem);
						cacheRes.setCommands(commands);
						cacheRes.setOperationResultRaw(cacheItem.getContent());
					} else {
						if (debug) {
							Log.i(getClass().getCanonicalName(), "Content checksum different - return web service elements");
						}
						String ws = callWebService(methodUrl, queryParameters, body == null ? null : new ByteArrayInputStream(body), method, contentTypeStr, auth);
						cacheItem.setContent(ws, true);
						cacheItem.setRetrievalDate(new Date());
						dbHelper.updateCacheItem(cacheItem);
						cacheRes.setCommands(commands);
						cacheRes.setOperationResultRaw(ws);
					}
				}
				break;
			}
		}
		
		return cacheRes;
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and returns all the bytes. The stream is not
	 * closed here, so the caller keeps ownership of it. An empty stream yields a zero-length
	 * array, not null.
	 */
	private static byte[] readBody(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Called once from the constructor with an empty array; the subclass puts one CacheParameter
	 * under each content type key it will request.
	 */
	protected abstract void prepareCacheSetup(SparseArray<CacheParameter> setup);
	
	/**
	 * Only Cached and TimedCache are accepted here; a NoCache content type throws. The checksum
	 * path is resolved the same way as in the other entry points.
	 */
	public CacheOperationResult requestData(String qualifier, int contentType, String methodUrl,
			ContentValues queryParameters, ArrayChecksum<?> checksums, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		if (cacheSetup == null) {
			throw new RuntimeException("Cache must be setup prior to requesting data");
		}
		final CacheParameter param = cacheSetup.get(contentType);
		if (param == null) {
			throw new RuntimeException("Cache setup item not found for specified contentType"); 
		}
		
		String csm = null;
		if (qualifier != null) {
			csm = qualifier + "/" + (param.getChecksumMethodName() != null ? param.getChecksumMethodName() : this.checksumMethodName);
		} else {
			csm = param.getChecksumMethodName();
		}
		if (csm != null) {
			if (checksumMethodQualifier != null) {
				csm = checksumMethodQualifier + "/" + csm; 
			}
		}
		
		final CachedWebServiceClient.CachingMode mode = param.getCacheMode();
		CacheOperationResult res = null;
		switch (mode) {
		case Cached:
			res = requestDataCachedExtended(csm, contentType, methodUrl, queryParameters, param, checksums, auth);
			break;
		case TimedCache:
			res = requestDataCachedExtended(csm, contentType, methodUrl, queryParameters, param, checksums, auth);
			break;
		default:
			throw new RuntimeException("Selected caching mode is not supported");
		}
		
		return res;
	}

	// Posts the stored checksums to the checksum method and stores the checksum of the returned data diff
	private CacheOperationResult requestDataCachedExtended(String checkSumMethodName, int contentType, String methodUrl,
			ContentValues queryParameters, CacheParameter param, ArrayChecksum<?> checksums, Header auth) throws URISyntaxException, IOException, HttpResponseException, Exception {
		// The request key is computed as in requestDataCached, but the real method is never
		// called: the checksum method alone returns the data as a diff. Only the diff's checksum
		// is stored, and the row's content stays as it was (null for a new row).
		final String contentTypeStr = param.getContentType();
		CacheOperationResult cacheRes = new CacheOperationResult();
		
		Uri.Builder builder = this.webAddress.buildUpon();
		builder.appendEncodedPath(methodUrl);
		Iterator<Map.Entry<String, Object>> it = queryParameters.valueSet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> pair = (Map.Entry<String, Object>)it.next();
			builder.appendQueryParameter(pair.getKey(), pair.getValue() != null ? String.valueOf(pair.getValue()) : "");
		}
		final String query = builder.build().toString();
		final String queryShort = query.replace(this.webAddress.toString() + "/", "");

		ContentValues cv = new ContentValues();
		cv.put("url", java.net.URLEncoder.encode(queryShort, "UTF-8"));
		cv.put("rs", queryParameters.getAsString("rs"));
		
		final String md5 = CacheItem.calculateChecksum(queryShort);
		
		if (debug) {
			Log.i(getClass().getCanonicalName(), "Query parameters: " + queryShort);
			Log.i(getClass().getCanonicalName(), "Parameter checksum: " + md5);
		}
		
		// The lookups in this switch discard their results. The switch only prunes rows, by count
		// for Cached and by age for TimedCache, before the row is read again below.
		switch (param.getCacheMode()) {
		case Cached:
			dbHelper.getCacheItems(contentType, md5);
			dbHelper.deleteCacheItems(param.getNumberOfItemsToKeep(), contentType);
			break;
		case NoCache:
			break;
		case TimedCache:
			Date olderThan = param.getExpirationTime().subtractFromDate(new Date());
			dbHelper.deleteCacheItems(olderThan, contentType);
			dbHelper.getCacheItems(contentType, md5);
			break;
		default:
			break;
		}
		
		String serializedChecksums = null;
		CacheItem cacheItem = null;
		
		// When checksums are supplied, the first stored row's content checksum is written into
		// them before they are serialized with the content type's serialize type. When checksums
		// is null, nothing is looked up, the body is null, and a new row is inserted on every
		// call.
		if (checksums != null) {
			List<CacheItem> items = dbHelper.getCacheItems(contentType, md5);
			if (items != null && !items.isEmpty()) {
				cacheItem = items.get(0);
				checksums.setCheckSum(cacheItem.getContentChecksum());
			}
			serializedChecksums = gson.toJson(checksums, param.getSerializeFromType());
		}
		
		if (cacheItem == null) {
			cacheItem = new CacheItem(contentType, null, queryShort, false);
		}
		// Always a POST to the resolved checksum path (or to the client default when that path is
		// null), with cv as the query parameters and the serialized checksums as the body.
		String wsChecksums = callWebService(checkSumMethodName == null ? this.checksumMethodName : checkSumMethodName, cv, serializedChecksums, WebMethod.POST, contentTypeStr, auth, false);
		// The content type's deserialize type must produce an OperationResult whose data is a
		// Checksum2Result; any other type makes these casts throw ClassCastException.
		OperationResult<?> operationResult = (OperationResult<?>)(gson.fromJson(wsChecksums, param.getDeserializeToType()));
		Checksum2Result<?, ?> checksumResult = (Checksum2Result<?, ?>)operationResult.getData();
	
		cacheItem.setContentChecksum(checksumResult.getDataDiff().getChecksum());
		// An id of 0 marks a row that has not been stored yet, so it is inserted; a row read from
		// the database is updated in place.
		if (cacheItem.getId() == 0) {
			dbHelper.insertCacheItem(cacheItem);
		} else {
			dbHelper.updateCacheItem(cacheItem);
		}
		cacheRes.setCommands(checksumResult.getCommands());
		// The diff goes into the data field rather than the raw result field used by the other
		// request paths.
		cacheRes.setData(checksumResult.getDataDiff());
		
		return cacheRes;
	}
	
}
