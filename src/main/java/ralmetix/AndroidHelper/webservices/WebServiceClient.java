/*
 * Sends HTTP requests to a web service whose base address is fixed in the constructor, using a new
 * Apache DefaultHttpClient for each call. Each call method builds its URI the same way: the base
 * Uri, plus an already-encoded relative path, plus query pairs taken from a ContentValues. It then
 * registers a response interceptor that adds the connection's byte counts to the optional traffic
 * logger, sets Accept and Content-Type headers, and executes the request. A status outside 200 to
 * 299 raises HttpResponseException; otherwise the body is returned as a string (gunzipped when the
 * server declares gzip) or as a live stream. The shared state is the base address, the debug flag
 * and the logger; call setDataLogger before making requests if traffic should be counted.
 */
package ralmetix.AndroidHelper.webservices;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import ralmetix.AndroidHelper.compression.CompressionHelper;
import ralmetix.AndroidHelper.compression.GzipDecompressingEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Subclasses reach the service through the protected call methods below; the class declares no
 * abstract methods of its own.
 */
public abstract class WebServiceClient {

    /**
     * Selects which HttpRequestBase subclass a call builds, and so whether a request body and
     * Content-Type header are attached.
     */
    public enum WebMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Parsed once and read by every call through buildUpon, which works on a new builder, so calls
     * never change the stored base address.
     */
    protected Uri webAddress;
    /**
     * When true, the call methods log the URI, parameters, body, status and result. The two
     * string-returning methods also skip their connect and socket timeouts; the streamed method
     * sets timeouts either way.
     */
    protected boolean debug;
    /**
     * May be null, in which case the response interceptors skip traffic accounting. Otherwise each
     * response adds its connection's received and sent byte counts to the record from
     * getTodaysRecord.
     */
    protected ITrafficLogger<?> dataLogger;
    /**
     * WebServiceClient constructor
     *
     * @param serviceUrl the base URL that the request will be sent to
     * @param debug true for enabling debug mode
     */
    public WebServiceClient(String serviceUrl, boolean debug) {
        // Uri.parse does not check the address, so a malformed serviceUrl only shows up later,
        // when a call converts the built Uri to java.net.URI.
        webAddress = Uri.parse(serviceUrl);
        this.debug = debug;
    }

    /**
     * The interceptors read this field when a response arrives, so setting or replacing the logger
     * affects the next response, even for a client built earlier.
     */
    public void setDataLogger(ITrafficLogger<?> logger) {
        this.dataLogger = logger;
    }

    /**
     *
     * @param methodURL relative path that will be appended to the base address
     * of the service
     * @param queryParameters query string name-value pairs
     * @param zipped if true, a request body would be sent gzip-compressed
     * @return return string value of the response
     * @throws Exception if response message contains an error status code
     */
    protected String callWebService(String methodURL, ContentValues queryParameters, boolean zipped) throws URISyntaxException, IOException, HttpResponseException, Exception {
        // Delegates to the string-body overload with a null body, GET, the default content type
        // and no authorization header; every entry of queryParameters becomes a query-string pair.
        return callWebService(methodURL, queryParameters, null, WebMethod.GET, null, null, zipped);
    }

    /**
     * The actual method that creates and fires the request and receives a
     * response.
     *
     * @param methodUrl relative path that will be appended to the base address
     * of the service
     * @param queryParameters query string name-value pairs that will be
     * appended to the request; "fLength" is not appended but used as the
     * length of the POST body
     * @param formObject request body as a stream
     * @param method request method (GET/POST/PUT/DELETE)
     * @param contentType request content type, JSON if null
     * @param authorizationHeader optional authorization header
     * @return response in string format
     * @throws Exception if the request fails or the response status is not 2xx
     */

    protected String callWebService(String methodUrl, ContentValues queryParameters, InputStream formObject, WebMethod method, String contentType, Header authorizationHeader) throws URISyntaxException, IOException, HttpResponseException, Exception {
        // Stays null until the switch picks the concrete request class for the given method.
        HttpRequestBase httpRequest = null;
        String result = null;

        // Building the URI with GET parameters
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);

        // The key fLength (any letter case) is kept out of the query because the POST branch reads
        // it as the body length. A null value becomes an empty string, so q=null is sent as "q=".
        for (Entry<String, Object> param : queryParameters.valueSet()) {
            if (!param.getKey().equalsIgnoreCase("fLength")) {
                uriBuilder.appendQueryParameter(param.getKey(), (param.getValue() == null ? "" : String.valueOf(param.getValue())));
            }
        }

        if (debug) {
            Log.i(String.valueOf(getClass().getCanonicalName()), "URI: " + uriBuilder.toString());
            Log.i(String.valueOf(getClass().getCanonicalName()), "Parameters: " + queryParameters.toString());
            // Concatenation only calls toString on the stream; it does not read or consume the
            // body.
            Log.i(String.valueOf(getClass().getCanonicalName()), "RequestBody: " + formObject);
            Log.i(String.valueOf(getClass().getCanonicalName()), "WebMethod: " + method);
        }

        URI uri = null;

        try {
            // Converting to java.net.URI is where a malformed address fails; the exception is
            // printed and rethrown unchanged.
            uri = new URI(uriBuilder.build().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // A fresh client per call; its connection manager is shut down in the finally block, so no
        // connection outlives this method.
        DefaultHttpClient client = new DefaultHttpClient();

        // The interceptor body is empty, so requests pass through unchanged; it is cleared again
        // in the finally block.
        client.addRequestInterceptor(new HttpRequestInterceptor() {

            public void process(
                    final HttpRequest request,
                    final HttpContext context) throws HttpException, IOException {

            }
        });

        client.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(
                    final HttpResponse response,
                    final HttpContext context) throws HttpException, IOException {
                // The connection in the context is read for its metrics. A new client is made for
                // each call, so the counts cover this call's connection.
                org.apache.http.HttpConnection connAdaptor = (org.apache.http.HttpConnection) context.getAttribute(
                        ExecutionContext.HTTP_CONNECTION);

                org.apache.http.HttpConnectionMetrics metrics = connAdaptor.getMetrics();

                if (debug) {
                    Log.i(String.valueOf(getClass().getCanonicalName()), "ReceivedBytes = " + String.valueOf(metrics.getReceivedBytesCount()));
                    Log.i(String.valueOf(getClass().getCanonicalName()), "SentBytes = " + String.valueOf(metrics.getSentBytesCount()));
                }
                // The record is fetched once and both counts are added to it, so incoming and
                // outgoing bytes for one response always land in the same record.
                if (dataLogger != null) {
                    TrafficRecord record = dataLogger.getTodaysRecord();
                    dataLogger.addIncomingByteCount(record, metrics.getReceivedBytesCount());
                    dataLogger.addOutgoingByteCount(record, metrics.getSentBytesCount());
                }
            }
        });
        
        // Only POST and PUT attach a Content-Type header and a body; GET and DELETE send neither.
        switch (method) {
            case GET:
                httpRequest = new HttpGet();
                break;

            case POST:
                httpRequest = new HttpPost();


                // A null contentType falls back to JSON in UTF-8.
                httpRequest.addHeader("Content-Type", (contentType == null ? "application/json; charset=utf-8" : contentType));
                if (formObject != null) {
                    // A length of -1 tells InputStreamEntity the size is unknown, so HttpClient
                    // sends the body chunked. Example: fLength=2048 yields a Content-Length of
                    // 2048, and fLength never appears in the query string.
                    long length = -1;
                    // getAsLong returns null when the key is missing or its value cannot be
                    // converted to a long; in either case the length stays -1.
                    if (queryParameters.getAsLong("fLength") != null) {
                        length = queryParameters.getAsLong("fLength");
                    }
                    InputStreamEntity entity = new InputStreamEntity(formObject, length);
                    ((HttpPost) httpRequest).setEntity(entity);
                    if (debug) {
                        Log.i(String.valueOf(getClass().getCanonicalName()), "Content Length: " + ((HttpPost) httpRequest).getEntity().getContentLength());
                    }
                }
                break;

            case PUT:
                httpRequest = new HttpPut();

                httpRequest.addHeader("Content-Type", (contentType == null ? "application/json; charset=utf-8" : contentType));
                if (formObject != null) {
                    // PUT does not consult fLength, so its stream body always has unknown length
                    // and is sent chunked.
                    InputStreamEntity entity = new InputStreamEntity(formObject, -1);
                    ((HttpPut) httpRequest).setEntity(entity);
                    if (debug) {
                        Log.i(String.valueOf(getClass().getCanonicalName()), "Content Length: " + ((HttpPut) httpRequest).getEntity().getContentLength());
                    }
                }

                break;

            case DELETE:
                httpRequest = new HttpDelete();
                break;

        }
        // Added after the switch so every method gets them. Advertising gzip here is why the
        // success branch checks Content-Encoding before reading the body.
        httpRequest.addHeader("ACCEPT", "application/json");
        httpRequest.addHeader("Accept-Encoding", "gzip");

        // The request objects are built with no-argument constructors, so the URI is attached
        // here, after the switch.
        httpRequest.setURI(uri);
        if (authorizationHeader != null) {
            httpRequest.addHeader(authorizationHeader);
        }
        try {
            // Timeouts are in milliseconds: 3 s to establish the connection and 10 s of socket
            // inactivity while waiting for data. Debug mode leaves the client defaults.
            if (!debug) {
                HttpParams httpParams = client.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
            }
            // execute runs the response interceptor before the status is examined, so traffic is
            // counted for error responses as well.
            HttpResponse response = client.execute(httpRequest);
            ResponseHandler<String> handler = new BasicResponseHandler();
            int responseStatus = response.getStatusLine().getStatusCode();

            if (debug) {
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(responseStatus));
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine().getReasonPhrase()));
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine()));
            }
            // Only 2xx statuses count as success; for example 204 passes and 304 throws.
            if ((responseStatus >= 200) && (responseStatus <= 299)) {
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The entity is wrapped only when the server declared gzip, so uncompressed
                // responses are read as they are.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                }
                // BasicResponseHandler reads the whole body into a string and returns null when
                // there is no entity, as with a 204 response.
                result = handler.handleResponse(response);
                if (debug) {
                    Log.i(String.valueOf(getClass().getCanonicalName()), "Result: " + result);
                }
            } else {
                // The exception carries the status code and reason phrase; the body is not read,
                // and String.valueOf turns a missing reason phrase into "null".
                throw new HttpResponseException(responseStatus, String.valueOf(response.getStatusLine().getReasonPhrase()));
            }
        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Each cleanup step has its own try, so a failure clearing interceptors cannot prevent
            // the connection manager shutdown that follows.
            try {
                client.clearRequestInterceptors();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                client.clearResponseInterceptors();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Shutting down releases the connections of this throwaway client; any error here
                // is swallowed so it cannot replace the call's result or exception.
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }


        return result;
    }   
    
    
    /**
     * Sends an optional string body, gzip-compressed when compressed is true, and returns the
     * response body as a string. Unlike the stream overload, every query entry, including one
     * named fLength, goes into the query string.
     */
    protected String callWebService(String methodUrl, ContentValues queryParameters, String requestBody, WebMethod method, String contentType, Header authorizationHeader, boolean compressed) throws URISyntaxException, IOException, HttpResponseException, Exception {
        HttpRequestBase httpRequest = null;
        String result = null;

        // Building the URI with GET parameters
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);
        
        for(Entry<String, Object> param : queryParameters.valueSet()){
                uriBuilder.appendQueryParameter(param.getKey(),(param.getValue() == null ? "" : String.valueOf(param.getValue())));            
        }

        if (debug) {
            Log.i(String.valueOf(getClass().getCanonicalName()), "URI: " + uriBuilder.toString());
            Log.i(String.valueOf(getClass().getCanonicalName()), "Parameters: " + queryParameters.toString());
            Log.i(String.valueOf(getClass().getCanonicalName()), "RequestBody: " + requestBody);
            Log.i(String.valueOf(getClass().getCanonicalName()), "WebMethod: " + method);
        }

        URI uri = null;
        
        try {
            uri = new URI(uriBuilder.build().toString());
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            throw ex;
        }
        DefaultHttpClient client = new DefaultHttpClient();


        client.addRequestInterceptor(new HttpRequestInterceptor() {

            public void process(
                    final HttpRequest request,
                    final HttpContext context) throws HttpException, IOException {

            }
        });

        // Same traffic accounting as in the stream overload: byte counts are read from the
        // connection in the context and added to the logger's record.
        client.addResponseInterceptor(new HttpResponseInterceptor() {

            public void process(
                    final HttpResponse response,
                    final HttpContext context) throws HttpException, IOException {
                org.apache.http.HttpConnection connAdaptor = (org.apache.http.HttpConnection) context.getAttribute(
                        ExecutionContext.HTTP_CONNECTION);

                org.apache.http.HttpConnectionMetrics metrics = connAdaptor.getMetrics();

                if (debug) {
                    Log.i(String.valueOf(getClass().getCanonicalName()), "ReceivedBytes = " + String.valueOf(metrics.getReceivedBytesCount()));
                    Log.i(String.valueOf(getClass().getCanonicalName()), "SentBytes = " + String.valueOf(metrics.getSentBytesCount()));
                }
                if (dataLogger != null) {
                    TrafficRecord record = dataLogger.getTodaysRecord();
                    dataLogger.addIncomingByteCount(record, metrics.getReceivedBytesCount());
                    dataLogger.addOutgoingByteCount(record, metrics.getSentBytesCount());
                }
            }
        });
        // The POST case has no break and falls into the PUT case. The check inside keeps the
        // HttpPost for POST and swaps in an HttpPut only for PUT, so both methods share the header
        // and body code.
        switch (method) {
            case GET:
                httpRequest = new HttpGet();
                break;

            case POST:
                httpRequest = new HttpPost();
            case PUT:
                if (method == WebMethod.PUT ){
                    httpRequest = new HttpPut();
                }
                
                httpRequest.addHeader("Content-Type", (contentType == null ? "application/json; charset=utf-8" : contentType));
                if (requestBody != null) {
                    byte[] encodedRequestBody = null;
                    try {
                        // The Content-Encoding header is added only after compress returns, so
                        // when compression throws, no gzip header is sent.
                        if (compressed){
                            encodedRequestBody = CompressionHelper.compress(requestBody);
                            httpRequest.addHeader("Content-Encoding", "gzip");
                        }else{
                            // "UTF8" is an accepted alias of the UTF-8 charset name.
                            encodedRequestBody = requestBody.getBytes("UTF8");
                        }
                    } catch (Exception ex) {
                    }
                    // encodedRequestBody is still null if encoding threw, and then the request
                    // goes out with its headers but no entity.
                    if (encodedRequestBody != null) {
                        // A byte array has a known size, so Content-Length is exact; for example a
                        // body "{}" sent uncompressed gives 2. The cast works because both
                        // HttpPost and HttpPut enclose an entity.
                        ByteArrayEntity ent = new ByteArrayEntity(encodedRequestBody);
                        ((HttpEntityEnclosingRequest) httpRequest).setEntity(ent);
                        if (debug) {
                            Log.i(String.valueOf(getClass().getCanonicalName()), "Content Length: " + ((HttpEntityEnclosingRequest) httpRequest).getEntity().getContentLength());
                        }
                    }
                }
                break;

            case DELETE:
                httpRequest = new HttpDelete();
                break;

        }
        httpRequest.addHeader("ACCEPT", "application/json");
        httpRequest.addHeader("Accept-Encoding", "gzip");

        httpRequest.setURI(uri);

        if (authorizationHeader != null) {
            httpRequest.addHeader(authorizationHeader);
        }
        try {

            // Same timeouts as the stream overload (3 s connect, 10 s socket), again skipped in
            // debug mode.
            if (!debug) {
                HttpParams httpParams = client.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
            }


            HttpResponse response = client.execute(httpRequest);
            ResponseHandler<String> handler = new BasicResponseHandler();
            int responseStatus = response.getStatusLine().getStatusCode();

            if (debug) {
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(responseStatus));
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine().getReasonPhrase()));
                Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine()));
            }
            // The gzip check and body reading match the stream overload; a 2xx response with no
            // entity returns null.
            if ((responseStatus >= 200) && (responseStatus <= 299)) {
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                }
                result = handler.handleResponse(response);
                if (debug) {
                    Log.i(String.valueOf(getClass().getCanonicalName()), "Result: " + result);
                }

            } else {
                throw new HttpResponseException(responseStatus, String.valueOf(response.getStatusLine().getReasonPhrase()));
                
            }

        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // The client is discarded after this call, so shutting down its connection manager
                // is the only cleanup done here.
                client.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }


        return result;
    }        
    
    /**
     * Creates and fires the request and returns the response body as a
     * stream.
     *
     * @param methodUrl relative path that will be appended to the base address
     * of the service
     * @param queryParameters query string name-value pairs that will be
     * appended to the request
     * @param requestBody request body in string format
     * @param method request method (GET or POST)
     * @param contentType request content type, JSON if null
     * @return response body stream, or null if the response has no body
     * @throws HttpResponseException if the response status is not 2xx
     */    
    protected InputStream callWebServiceStreamed(String methodUrl, ContentValues queryParameters, String requestBody, WebMethod method, String contentType) throws URISyntaxException, IOException,
            HttpResponseException {
        String result = "";

        // Building the URI with GET parameters
        Uri.Builder uriBuilder = webAddress.buildUpon();
        uriBuilder.appendEncodedPath(methodUrl);

        for(Entry<String, Object> param : queryParameters.valueSet()){
                uriBuilder.appendQueryParameter(param.getKey(),(param.getValue() == null ? "" : String.valueOf(param.getValue())));            
        }

        if (debug) {
            Log.i(String.valueOf(getClass().getCanonicalName()), "URI: " + uriBuilder.toString());
            Log.i(String.valueOf(getClass().getCanonicalName()), "Parameters: " + queryParameters.toString());
            Log.i(String.valueOf(getClass().getCanonicalName()), "RequestBody: " + requestBody);
            Log.i(String.valueOf(getClass().getCanonicalName()), "WebMethod: " + method);
        }
	
        // No try here: a URISyntaxException from a malformed address propagates directly to the
        // caller.
        URI uri = new URI(uriBuilder.build().toString());

	DefaultHttpClient client = new DefaultHttpClient();

	client.addRequestInterceptor(new HttpRequestInterceptor() {

	    public void process(
		    final HttpRequest request,
		    final HttpContext context) throws HttpException, IOException {

	    }
	});

	// This interceptor prints the byte counts to standard output whether or not debug is set, then
	// updates the logger as the other methods do.
	client.addResponseInterceptor(new HttpResponseInterceptor() {

	    public void process(
		    final HttpResponse response,
		    final HttpContext context) throws HttpException, IOException {
			org.apache.http.HttpConnection connAdaptor = (org.apache.http.HttpConnection) context.getAttribute(
				ExecutionContext.HTTP_CONNECTION);

                        org.apache.http.HttpConnectionMetrics metrics = connAdaptor.getMetrics();

                        System.out.println("ReceivedBytes = " + String.valueOf(metrics.getReceivedBytesCount()));
                        System.out.println("SentBytes = " + String.valueOf(metrics.getSentBytesCount()));
                        
                        if(dataLogger != null ){
                            TrafficRecord record = dataLogger.getTodaysRecord();
                            dataLogger.addIncomingByteCount(record, metrics.getReceivedBytesCount());
                            dataLogger.addOutgoingByteCount(record, metrics.getSentBytesCount());
                        }


	    }
	});

	// Unlike the other call methods, the timeouts are set here in every mode.
	HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
	HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
		

	HttpResponse response = null;
	try {

	// Each case builds, configures and executes its own request object, so headers are set per
	// case. The GET case also sends a Content-Type header even though it has no body.
	switch (method) {
	    case GET:
		    HttpGet getMethod = new HttpGet();
		    getMethod.addHeader("ACCEPT", "application/json");
		getMethod.addHeader("Content-Type", (contentType == null ? "application/json; charset=utf-8" : contentType));
		    getMethod.setURI(uri);

		    response = client.execute(getMethod);
		    // The request line is printed after execute has returned.
		    System.out.println(getMethod.getRequestLine().toString());
		break;
	    case POST: {
		    HttpPost postMethod = new HttpPost();
		    postMethod.setURI(uri);
		    postMethod.addHeader("Accept", "application/json");
		postMethod.addHeader("Content-Type", (contentType == null ? "application/json; charset=utf-8" : contentType));

		    if (requestBody != null) {
			    // The body is sent as UTF-8 bytes with an exact length; this method has no
			    // compression option.
			    ByteArrayEntity ent = new ByteArrayEntity(requestBody.getBytes("UTF8"));
			    postMethod.setEntity(ent);
                            if(debug){
                                Log.i(String.valueOf(getClass().getCanonicalName()), "Content Length: " + postMethod.getEntity().getContentLength());
                            }
			}
		    response = client.execute(postMethod);

		    System.out.println(postMethod.getRequestLine().toString());
		}
		break;

	}

	int responseStatus = response.getStatusLine().getStatusCode();

        if(debug){
            Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(responseStatus));
            Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine().getReasonPhrase()));
            Log.i(String.valueOf(getClass().getCanonicalName()), "ResponseStatus: " + String.valueOf(response.getStatusLine()));
        }
	// HttpResponseException is a subclass of IOException, so this throw is caught below, which
	// shuts the connection manager down before rethrowing.
	if (!((responseStatus >= 200) && (responseStatus <= 299))) {
	    throw new HttpResponseException(responseStatus, String.valueOf(response.getStatusLine().getReasonPhrase()));
	}        
	} catch (IOException e) {
	    // Runs for network errors and for non-2xx statuses alike, releasing the connection because
	    // no stream will be handed back.
	    client.getConnectionManager().shutdown();
	    throw e;
	}
        // On success the connection manager is not shut down in this method, because the returned stream
        // reads from the live connection. The caller must read and close the stream.
        try{
        // On success the response and its connection are still open at this point; the entity
        // gives access to the unread body.
        HttpEntity ent = response.getEntity();
        if(ent != null){        
            // getContent returns the stream that reads straight from the connection, so bytes
            // arrive as the caller reads them.
            return ent.getContent();            
        }
	
        }catch(Exception ex){
            // An exception from getEntity or getContent is printed and swallowed, and the method
            // continues to the null return.
            ex.printStackTrace();
        }

	if(debug){
            Log.i(String.valueOf(getClass().getCanonicalName()), "Result: " + result);
        }
	
	// Null means either the response had no entity or opening its stream failed, so callers must
	// check before reading.
	return null;
    }    
}
