/*
 * Adds a local database cache to the base web-service client, keyed by an integer content type and
 * by the relative request URL. Each request looks up its CacheParameter in the cacheSetup
 * SparseArray, which a subclass fills through prepareCacheSetup during construction. It then
 * either calls the web service directly or takes a cached path. The cached paths expire or trim
 * stored rows, ask the service's checksum method for the current content hash, and return the
 * stored content when the hashes match, or fetch and store fresh content when they differ. The
 * ArrayChecksum path instead posts client-side checksums and returns the diff data and commands
 * the service sends back.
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
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;

public abstract class CachedWebServiceClient extends WebServiceClient 
{
	/**
	 * Store of cache items, used to look up items by content type and parameter checksum, to
	 * insert and update them, and to delete them by age or by count.
	 */
	protected ICacheDatabaseHelper<?> dbHelper;
	/**
	 * Fallback checksum method path, used when a CacheParameter gives none. The "checksum"
	 * initializer is always overwritten by the constructor argument, which may itself be null.
	 */
	private String checksumMethodName = "checksum";
	private Gson gson;
	/**
	 * Maps each integer content type to its CacheParameter. A content type with no entry makes
	 * every request method throw before any network call.
	 */
	private SparseArray<CacheParameter> cacheSetup;
	/**
	 * Read and written only through the synchronized accessors, so a change made on another thread
	 * is seen by later requests.
	 */
	private boolean doNotCheckCache = false;
	
	public CachedWebServiceClient(String webServiceUrl, ICacheDatabaseHelper<?> dbHelper, String checksumMethodName, Gson gson, boolean debugMode) 
	{
		super(webServiceUrl, debugMode);
		this.dbHelper = dbHelper;
		this.checksumMethodName = checksumMethodName;
		this.gson = gson;
		 
		// A null Gson argument is replaced by the shared factory instance, so the checksum parsing
		// below can rely on a non-null gson.
		if(this.gson == null)
			this.gson = GsonUtils.createGson();
		
		// This calls the abstract prepareCacheSetup while still inside this constructor. A
		// subclass implementation therefore runs before the subclass's own field initializers and
		// constructor body. It can rely only on the fields of this class, which are assigned
		// above.
		setCacheSetup(new SparseArray<CacheParameter>());
	}
	
	// When set, cached items are bypassed or no longer validated against the web service checksum
	public synchronized void setDoNotCheckCache(boolean doNotCheckCache)
	{ this.doNotCheckCache = doNotCheckCache; }
	
	/**
	 * Synchronized together with the setter. requestDataCached reads the flag twice, so a change
	 * made by another thread between the two reads is visible to the second read.
	 */
	private synchronized boolean getDoNotCheckCache()
	{ return this.doNotCheckCache; }
	
	/**
	 * Drains the stream to its end and returns all bytes read. The stream is not closed here. It
	 * is used so that one request body can be sent twice.
	 */
	private static byte[] readStream(InputStream stream) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		// read returns -1 only at end of stream. Only the count actually read is copied, so for a
		// 5000-byte body the second pass writes just 904 of the 4096-byte chunk.
		while((read = stream.read(chunk)) != -1)
			buffer.write(chunk, 0, read);
		return buffer.toByteArray();
	}

	
	/**
	 * Same as the main constructor with debug logging turned off.
	 */
	public CachedWebServiceClient(String webServiceUrl, ICacheDatabaseHelper<?> dbHelper, String checksumMethodName, Gson gson) 
	{
		this(webServiceUrl, dbHelper, checksumMethodName, gson, false);
	}
	
    /**
     * NoCache skips the store entirely. TimedCache first deletes rows older than the parameter's
     * expiration time. Cached trims each content type to the parameter's number of items to keep.
     */
    public enum CachingMode { NoCache, TimedCache, Cached }
    
    /**
     * Returns the live array, not a copy, so entries a caller adds or removes take effect for
     * later requests.
     */
    public SparseArray<CacheParameter> getCacheSetup() {
    	return this.cacheSetup;
    }

    /**
     * The array is filled by prepareCacheSetup before it is assigned, so request methods never see
     * a partly prepared setup.
     */
    protected void setCacheSetup(SparseArray<CacheParameter> cacheSetup) {
    	this.prepareCacheSetup(cacheSetup);
		this.cacheSetup = cacheSetup;
    }
    
    /**
     * Implementations must put a CacheParameter under every content type the subclass will
     * request. A missing key makes the request methods throw.
     */
    protected abstract void prepareCacheSetup(SparseArray<CacheParameter> cacheSetup);

	/**
	 * GET with no body and no service prefix. The checksum method comes only from the
	 * CacheParameter, or from the class default when that is null.
	 */
	protected CacheOperationResult requestData(int contentType, String methodUrl, ContentValues queryParameters, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception 
	{
		return requestData((String)null, contentType, methodUrl, queryParameters, (String)null, WebMethod.GET, authorizationHeader);
	}
	
	/**
	 * Variant with a string body and a chosen web method, but no service prefix.
	 */
	protected CacheOperationResult requestData(int contentType, String methodUrl, ContentValues queryParameters, String formObject, WebMethod webMethod, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception 
	{
		return requestData(null, contentType, methodUrl, queryParameters, formObject, webMethod, authorizationHeader);
	}
	
	/**
	 * GET variant that prefixes the checksum method with a service identifier.
	 */
	protected CacheOperationResult requestData(String serviceTypeIdentifier, int contentType, String methodUrl, ContentValues queryParameters, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
	{
		return requestData(serviceTypeIdentifier, contentType, methodUrl, queryParameters, (String)null, WebMethod.GET, authorizationHeader);
	}

	/**
	 * Main dispatcher for string bodies. It resolves the content type's CacheParameter and
	 * checksum method, then hands off according to the caching mode.
	 */
	protected CacheOperationResult requestData(String serviceTypeIdentifier, int contentType, String methodUrl, ContentValues queryParameters, String formObject, WebMethod webMethod, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
		// Throws only if a subclass has passed null to setCacheSetup, since the constructor always
		// installs an array.
		if(cacheSetup == null)
			throw new RuntimeException("Cache must be setup prior to requesting data");
		
		// SparseArray.get returns null for a key that was never put, which the next check turns
		// into an exception.
		CacheParameter cacheParameter = cacheSetup.get(contentType);
		
		if(cacheParameter == null) 
			throw new RuntimeException("Cache setup item not found for specified contentType");
		
		String checksumMethod;
		
		// Example: identifier "orders", no parameter name, default "checksum" gives
		// "orders/checksum". Without an identifier the parameter's own name is used as is,
		// possibly null; the cached path then replaces null with the class default.
		if(serviceTypeIdentifier != null)
			checksumMethod = serviceTypeIdentifier + "/" + (cacheParameter.getChecksumMethodName() != null ? cacheParameter.getChecksumMethodName() : checksumMethodName);
		else
			checksumMethod = cacheParameter.getChecksumMethodName();
		
		CachingMode cachingMode = cacheParameter.getCacheMode();
		
		CacheOperationResult result;
        // TimedCache and Cached take the same route. Their different expiry rules are applied
        // inside requestDataCached.
        switch (cachingMode) 
        {
        	case NoCache:
        		// The false flag asks callWebService for an uncompressed call.
        		result = requestDataNoCache(methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader, false);
        		break;
        	case TimedCache:
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	case Cached:	
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	default:
        		throw new RuntimeException("Selected caching mode is not supported");
        }
        
        return result;
    }
	
	/**
	 * Same as the string requestData except for the zip flag. That flag reaches callWebService
	 * only in the NoCache branch; both cached branches use the same uncompressed path as
	 * requestData.
	 */
	protected CacheOperationResult requestDataZipped(String serviceTypeIdentifier, int contentType, String methodUrl, ContentValues queryParameters, String formObject, WebMethod webMethod, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
		if(cacheSetup == null)
			throw new RuntimeException("Cache must be setup prior to requesting data");
		
		CacheParameter cacheParameter = cacheSetup.get(contentType);
		
		if(cacheParameter == null) 
			throw new RuntimeException("Cache setup item not found for specified contentType");
		
		String checksumMethod;
		
		if(serviceTypeIdentifier != null)
			checksumMethod = serviceTypeIdentifier + "/" + (cacheParameter.getChecksumMethodName() != null ? cacheParameter.getChecksumMethodName() : checksumMethodName);
		else
			checksumMethod = cacheParameter.getChecksumMethodName();
		
		CachingMode cachingMode = cacheParameter.getCacheMode();
		
		CacheOperationResult result;
        switch (cachingMode) 
        {
        	case NoCache:
        		// Only branch where true is passed as the zip flag.
        		result = requestDataNoCache(methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader, true);
        		break;
        	case TimedCache:
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	case Cached:	
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	default:
        		throw new RuntimeException("Selected caching mode is not supported");
        }
        
        return result;
    }
	
	/**
	 * Stream-body variant of the dispatcher. NoCache uses the stream overload of callWebService,
	 * which takes no zip flag.
	 */
	protected CacheOperationResult requestData(String serviceTypeIdentifier, int contentType, String methodUrl, ContentValues queryParameters, InputStream formObject, WebMethod webMethod, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
		if(cacheSetup == null)
			throw new RuntimeException("Cache must be setup prior to requesting data");
		
		CacheParameter cacheParameter = cacheSetup.get(contentType);
		
		if(cacheParameter == null) 
			throw new RuntimeException("Cache setup item not found for specified contentType");
		
		String checksumMethod;
		
		if(serviceTypeIdentifier != null)
			checksumMethod = serviceTypeIdentifier + "/"+ (cacheParameter.getChecksumMethodName() != null ? cacheParameter.getChecksumMethodName() : checksumMethodName);
		else
			checksumMethod = cacheParameter.getChecksumMethodName();
		
		CachingMode cachingMode = cacheParameter.getCacheMode();
		
		CacheOperationResult result;
        switch (cachingMode) 
        {
        	case NoCache:
        		// The stream is passed through unbuffered, so it is read once by the single web
        		// call.
        		result = requestDataNoCache(methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	case TimedCache:
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	case Cached:	
        		result = requestDataCached(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, formObject, webMethod, authorizationHeader);
        		break;
        	default:
        		throw new RuntimeException("Selected caching mode is not supported");
        }
        
        return result;
    }
	
	/**
	 * One direct web call. Its raw text is returned without touching the store and without
	 * commands.
	 */
	private CacheOperationResult requestDataNoCache(String methodUrl, ContentValues queryParameters, CacheParameter cacheParameter, String formObject, WebMethod method, Header authorizationHeader, boolean doZip) throws URISyntaxException, IOException, HttpResponseException, Exception 
	{
        CacheOperationResult callResult = new CacheOperationResult();
        String webServiceResult = callWebService(methodUrl, queryParameters, formObject, method, cacheParameter.getContentType(), authorizationHeader, doZip);
        callResult.setOperationResultRaw(webServiceResult);
        
        return callResult;
    }

	/**
	 * Stream counterpart of the method above.
	 */
	private CacheOperationResult requestDataNoCache(String methodUrl, ContentValues queryParameters, CacheParameter cacheParameter, InputStream formObject, WebMethod method, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception 
	{
        CacheOperationResult callResult = new CacheOperationResult();
        String webServiceResult = callWebService(methodUrl, queryParameters, formObject, method, cacheParameter.getContentType(), authorizationHeader);
        callResult.setOperationResultRaw(webServiceResult);
        
        return callResult;
    }
    
	// Method name is passed separately from the method url so that a prefix can be part of the checksum method name
	private CacheOperationResult requestDataCached(String checkSumMethodName, int contentType, String methodUrl, ContentValues queryParameters, CacheParameter cacheParameter, String formObject, WebMethod method, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
        // Flow: build the relative URL, then expire or trim rows and look up stored items. On a
        // miss, fetch and insert. On a hit, ask the checksum method for the current hash. Keep the
        // stored content on an equal hash or a failed checksum call; otherwise fetch again and
        // overwrite the row.
        String contentTypeString = cacheParameter.getContentType();

        CacheOperationResult cacheResult = new CacheOperationResult();
        
        // Rebuilds the full request URL from the client base address. A null parameter value is
        // appended as an empty string.
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);
        Set<Map.Entry<String, Object>> paramSet = queryParameters.valueSet();
        for(Map.Entry<String, Object> entry : paramSet)
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : "");

        String fullRequest = uriBuilder.build().toString();
        String queryParams = fullRequest.replace(webAddress.toString() + "/", "");
        
        ContentValues checksumMethodParams = new ContentValues(); 
        // The relative URL is URL-encoded once more so it travels as a single "url" value to the
        // checksum method. "rs" is copied from the caller's parameters and is null when the caller
        // gave none.
        checksumMethodParams.put("url", URLEncoder.encode(queryParams, "UTF-8"));
        checksumMethodParams.put("rs", queryParameters.getAsString("rs"));
        
        // Lookup key for stored items. The same relative URL string always maps to the same key.
        String parametersChecksum = CacheItem.calculateChecksum(queryParams);

        List<CacheItem> cacheItems = null;
        
        if(debug)
        {
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Query parameters: " + queryParams);
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Parameter checksum: " + parametersChecksum);
        }
        
        switch(cacheParameter.getCacheMode())
        {
            case TimedCache:
                // Example: expiration of one hour at 12:00 deletes this content type's rows older
                // than 11:00 before the lookup, so expired content is not returned.
                Date olderThan = cacheParameter.getExpirationTime().subtractFromDate(new Date());
                dbHelper.deleteCacheItems(olderThan, contentType);
                cacheItems = dbHelper.getCacheItems(contentType, parametersChecksum);
                break;
            case Cached:
                // The lookup runs before the trim, so the list reflects the rows as they stood
                // before the trim removed any.
                cacheItems = dbHelper.getCacheItems(contentType, parametersChecksum);
                dbHelper.deleteCacheItems(cacheParameter.getNumberOfItemsToKeep(), contentType);
                break;
            default:
                break;
        }
        
        // A set flag forces the miss path below, even when matching rows exist.
        if(getDoNotCheckCache())
        	cacheItems = null;

        // Miss path: the caller's parameters are sent uncompressed. The result is stored as a new
        // CacheItem under the relative URL and returned with no commands.
        if(cacheItems == null || cacheItems.isEmpty())
        {
        	if(debug)
        		Log.i(String.valueOf(getClass().getCanonicalName()), "no cached elements for this query - return web service elements");
        	
            checksumMethodParams = queryParameters;
            
            String webServiceResult = callWebService(methodUrl, checksumMethodParams, formObject, method, contentTypeString, authorizationHeader, false);
            CacheItem item = new CacheItem(contentType, webServiceResult, queryParams, true);
            dbHelper.insertCacheItem(item);
            
            cacheResult.setOperationResultRaw(webServiceResult);
            return cacheResult;
        }
        
        
        String contentChecksum = null;
        Command[] commands = null;
        
        // Reached only with a non-empty list, so the flag was clear at the earlier read. This
        // second read changes the outcome only if another thread set the flag in between.
        if(!getDoNotCheckCache())
        {
	        try
	        {
	            // Sends the url and rs values, with the same body and web method, to the per-call
	            // checksum method or the class default. Any failure, including a response without
	            // data, leaves contentChecksum null and marks the result as an unsuccessful cache
	            // call.
	            String contentChecksumResult = callWebService(checkSumMethodName == null ? checksumMethodName : checkSumMethodName, 
	            		checksumMethodParams, formObject, method, contentTypeString, authorizationHeader, false);
	            ChecksumResult checksumResult = gson.fromJson(contentChecksumResult, ChecksumResult.class);
	            contentChecksum = checksumResult.getData().getHash();
	            commands = checksumResult.getData().getCommands();
	        } 
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	cacheResult.setCacheCallSuccessful(false);
	        }
        }

        // The list is non-empty here, and only its first item is compared and returned.
        Iterator<CacheItem> iterator = cacheItems.iterator();
        if(iterator.hasNext())
        {
            CacheItem cacheItem = iterator.next();
            if(debug)
            {
            	Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum of Web Service: " + contentChecksum);
                Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum of database element: " + cacheItem.getContentChecksum());
            }
            // Without a current hash the stored content is returned as is. The retrieval date is
            // not touched and nothing is written back.
            if(contentChecksum == null)
            {
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum call failed - returning existing cached elements for this query");
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(cacheItem.getContent());
            	return cacheResult;
            }
            else if(contentChecksum.equalsIgnoreCase(cacheItem.getContentChecksum()))
            {
            	// Hashes compare case-insensitively. On a match the retrieval date is refreshed
            	// and saved before the stored content is returned.
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum equal - returning existing cached elements for this query");
                cacheItem.setRetrievalDate(new Date());
                dbHelper.updateCacheItem(cacheItem);
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(cacheItem.getContent());
                return cacheResult;
            }
            else
            {
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum different - return web service elements");
            	// Hashes differ: the data is fetched again with the original parameters. The
            	// existing row is overwritten rather than a new row inserted, so this key keeps a
            	// single row.
            	String webServiceResult = callWebService(methodUrl, queryParameters, formObject, method, contentTypeString, authorizationHeader, false);
                cacheItem.setContent(webServiceResult, true);
                cacheItem.setRetrievalDate(new Date());
                dbHelper.updateCacheItem(cacheItem);
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(webServiceResult);
                return cacheResult;
            }
        }

        return null;
    }

	
	/**
	 * Same flow as the string-body requestDataCached, but with stream bodies. The stream overloads
	 * of callWebService are used, which take no zip flag.
	 */
	private CacheOperationResult requestDataCached(String checkSumMethodName, int contentType, String methodUrl, ContentValues queryParameters, CacheParameter cacheParameter, InputStream formObject, WebMethod method, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
        String contentTypeString = cacheParameter.getContentType();

        CacheOperationResult cacheResult = new CacheOperationResult();
        
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);
        Set<Map.Entry<String, Object>> paramSet = queryParameters.valueSet();
        for(Map.Entry<String, Object> entry : paramSet)
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : "");

        String fullRequest = uriBuilder.build().toString();
        String queryParams = fullRequest.replace(webAddress.toString() + "/", "");
        
        ContentValues checksumMethodParams = new ContentValues(); 
        checksumMethodParams.put("url", URLEncoder.encode(queryParams, "UTF-8"));
        checksumMethodParams.put("rs", queryParameters.getAsString("rs"));
        
        String parametersChecksum = CacheItem.calculateChecksum(queryParams);

        List<CacheItem> cacheItems = null;
        
        if(debug)
        {
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Query parameters: " + queryParams);
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Parameter checksum: " + parametersChecksum);
        }
        
        switch(cacheParameter.getCacheMode())
        {
            case TimedCache:
                Date olderThan = cacheParameter.getExpirationTime().subtractFromDate(new Date());
                dbHelper.deleteCacheItems(olderThan, contentType);
                cacheItems = dbHelper.getCacheItems(contentType, parametersChecksum);
                break;
            case Cached:
                cacheItems = dbHelper.getCacheItems(contentType, parametersChecksum);
                dbHelper.deleteCacheItems(cacheParameter.getNumberOfItemsToKeep(), contentType);
                break;
            default:
                break;
        }

        if(getDoNotCheckCache())
        	cacheItems = null;

        if(cacheItems == null || cacheItems.isEmpty())
        {
        	if(debug)
        		Log.i(String.valueOf(getClass().getCanonicalName()), "no cached elements for this query - return web service elements");
        	
            checksumMethodParams = queryParameters;
            
            // On the miss path the caller's stream is passed straight through. Buffering happens
            // only on the hit path below.
            String webServiceResult = callWebService(methodUrl, checksumMethodParams, formObject, method, contentTypeString, authorizationHeader);
            CacheItem item = new CacheItem(contentType, webServiceResult, queryParams, true);
            dbHelper.insertCacheItem(item);
            
            cacheResult.setOperationResultRaw(webServiceResult);
            return cacheResult;
        }
        
        
        String contentChecksum = null;
        Command[] commands = null;
        
        // The body is buffered because it may be sent twice, once to the checksum method and once
        // for a refetch, and a stream can be read only once.
        byte[] formBytes = formObject != null ? readStream(formObject) : null;
        
        if(!getDoNotCheckCache())
        {
	        try
	        {
	            // Each call gets a fresh ByteArrayInputStream over the same bytes, so the checksum
	            // call does not consume the body needed by the refetch.
	            String contentChecksumResult = callWebService(checkSumMethodName == null ? checksumMethodName : checkSumMethodName, 
	            		checksumMethodParams, formBytes != null ? new ByteArrayInputStream(formBytes) : null, method, contentTypeString, authorizationHeader);
	            ChecksumResult checksumResult = gson.fromJson(contentChecksumResult, ChecksumResult.class);
	            contentChecksum = checksumResult.getData().getHash();
	            commands = checksumResult.getData().getCommands();
	        } 
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        	cacheResult.setCacheCallSuccessful(false);
	        }
        }

        Iterator<CacheItem> iterator = cacheItems.iterator();
        if(iterator.hasNext())
        {
            CacheItem cacheItem = iterator.next();
            if(debug)
            {
            	Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum of Web Service: " + contentChecksum);
                Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum of database element: " + cacheItem.getContentChecksum());
            }
            if(contentChecksum == null)
            {
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum call failed - returning existing cached elements for this query");
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(cacheItem.getContent());
            	return cacheResult;
            }
            else if(contentChecksum.equalsIgnoreCase(cacheItem.getContentChecksum()))
            {
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum equal - returning existing cached elements for this query");
                cacheItem.setRetrievalDate(new Date());
                dbHelper.updateCacheItem(cacheItem);
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(cacheItem.getContent());
                return cacheResult;
            }
            else
            {
            	if(debug)
            		Log.i(String.valueOf(getClass().getCanonicalName()), "Content checksum different - return web service elements");
            	// A new stream over the buffered bytes, since the checksum call above has already
            	// read its own copy.
            	String webServiceResult = callWebService(methodUrl, queryParameters, formBytes != null ? new ByteArrayInputStream(formBytes) : null, method, contentTypeString, authorizationHeader);
                cacheItem.setContent(webServiceResult, true);
                cacheItem.setRetrievalDate(new Date());
                dbHelper.updateCacheItem(cacheItem);
                cacheResult.setCommands(commands);
                cacheResult.setOperationResultRaw(webServiceResult);
                return cacheResult;
            }
        }

        return null;
    }
	
	/**
	 * Entry point for diff-style requests that send client checksums. It supports only TimedCache
	 * and Cached; NoCache and any other mode throw.
	 */
	public CacheOperationResult requestData(String serviceTypeIdentifier, int contentType, String methodUrl, ContentValues queryParameters, ArrayChecksum<?> checksums, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
		if(cacheSetup == null)
			throw new RuntimeException("Cache must be setup prior to requesting data");
		
		CacheParameter cacheParameter = cacheSetup.get(contentType);
		
		if(cacheParameter == null) 
			throw new RuntimeException("Cache setup item not found for specified contentType");
		
		String checksumMethod;
		
		if(serviceTypeIdentifier != null)
			checksumMethod = serviceTypeIdentifier + "/"+ (cacheParameter.getChecksumMethodName() != null ? cacheParameter.getChecksumMethodName() : checksumMethodName);
		else
			checksumMethod = cacheParameter.getChecksumMethodName();
		
		CachingMode cachingMode = cacheParameter.getCacheMode();
		
		CacheOperationResult result;
        switch (cachingMode) 
        {
        	// TimedCache falls through to share the Cached branch.
        	case TimedCache:
        	case Cached:	
        		result = requestDataCachedExtended(checksumMethod, contentType, methodUrl, queryParameters, cacheParameter, checksums, authorizationHeader);
        		break;
        	default:
        		throw new RuntimeException("Selected caching mode is not supported");
        }
        
        return result;
    }
	
	/**
	 * Expires or trims rows, then posts the serialized checksums to the checksum method. It stores
	 * the returned checksum on the matching item, creating one if needed, and returns the diff
	 * data and commands instead of raw content.
	 */
	private CacheOperationResult requestDataCachedExtended(String checksumMethodName, int contentType, String methodUrl, ContentValues queryParameters, CacheParameter cacheParameter, ArrayChecksum<?> checksums, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception
    {
        String contentTypeString = cacheParameter.getContentType();

        CacheOperationResult cacheResult = new CacheOperationResult();
        
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);
        Set<Map.Entry<String, Object>> paramSet = queryParameters.valueSet();
        for(Map.Entry<String, Object> entry : paramSet)
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue() != null ? String.valueOf(entry.getValue()) : "");
 
        String fullRequest = uriBuilder.build().toString();
        String queryParams = fullRequest.replace(webAddress.toString() + "/", "");
  
        ContentValues checksumMethodParams = new ContentValues(); 
        checksumMethodParams.put("url", URLEncoder.encode(queryParams, "UTF-8"));
        checksumMethodParams.put("rs", queryParameters.getAsString("rs"));

        String parametersChecksum = CacheItem.calculateChecksum(queryParams);
        
        if(debug)
        {
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Query parameters: " + queryParams);
        	Log.i(String.valueOf(getClass().getCanonicalName()), "Parameter checksum: " + parametersChecksum);
        }
        
        // This switch applies the same expiry or trimming rules as requestDataCached for this
        // content type.
        switch(cacheParameter.getCacheMode())
        {
            case TimedCache:
                Date olderThan = cacheParameter.getExpirationTime().subtractFromDate(new Date());
                dbHelper.deleteCacheItems(olderThan, contentType);
                dbHelper.getCacheItems(contentType, parametersChecksum);
                break;
            case Cached:
                dbHelper.getCacheItems(contentType, parametersChecksum);
                dbHelper.deleteCacheItems(cacheParameter.getNumberOfItemsToKeep(), contentType);
                break;
            default:
                break;
        }
                
        CacheItem item = null;
        String serializedChecksums = null;
        // With checksums given, the stored checksum of the first matching item is written into
        // them, and they are serialized with the parameter's configured type. Without checksums
        // the POST body is null and no stored item is looked up.
        if(checksums != null)
        {
        	List<CacheItem> cacheItems = dbHelper.getCacheItems(contentType, parametersChecksum);
        	if(cacheItems != null && !cacheItems.isEmpty())
        	{
        		item = cacheItems.get(0);
        		checksums.setCheckSum(item.getContentChecksum());
        	}
        	 
        	serializedChecksums = gson.toJson(checksums, cacheParameter.getSerializeFromType());
        }

        // A new item has null content and, as the check below relies on, an id of 0 until it is
        // inserted.
        if(item == null)
			item = new CacheItem(contentType, null, queryParams, false);
        
        // The parameter shadows the field, so this. is needed for the fallback. The call is always
        // a POST, whatever method the caller might use elsewhere.
        String contentChecksumResult = callWebService(checksumMethodName == null ? this.checksumMethodName : checksumMethodName, 
        		checksumMethodParams, serializedChecksums, WebMethod.POST, contentTypeString, authorizationHeader, false);
        
        // Parsed with the parameter's configured response type. Unlike requestDataCached, a failed
        // call or parse here propagates to the caller with no fallback to stored data.
        OperationResult operationResult = (OperationResult) gson.fromJson(contentChecksumResult, cacheParameter.getDeserializeToType());
        Checksum2Result<?,?> checksumResult = (Checksum2Result<?, ?>)operationResult.getData();
        // Only the checksum of the diff is stored on the item, never the diff data itself.
        item.setContentChecksum(checksumResult.getDataDiff().getChecksum());
        
        // An id of 0 marks an item not yet stored, so it is inserted; a stored item is updated in
        // place.
        if(item.getId() == 0)
        	dbHelper.insertCacheItem(item);
        else
        	dbHelper.updateCacheItem(item);
        
        // The result carries the diff and commands through setData. The raw result is never set on
        // this path.
        cacheResult.setCommands(checksumResult.getCommands());
        cacheResult.setData(checksumResult.getDataDiff());
        
        return cacheResult;
    }
}
