/*
 * Fetches one lead's details from a remote lead service. getLead sends four identifiers as query
 * values through the inherited web-service call and parses the JSON reply with the shared Gson
 * instance into a response wrapper. A failed reply becomes a RequestException. setWebAddress
 * points the same client at another base address before getLead is called.
 */
package ralmetix.MyFair.webservice;

import android.content.ContentValues;
import android.net.Uri;

import com.google.gson.Gson;

import ralmetix.AndroidHelper.webservices.WebServiceClient;
import ralmetix.MyFair.ExceptionHandling;
import ralmetix.MyFair.model.ExperientLeadInfo;
import ralmetix.MyFair.model.ExperientResponse;

public class ExperientLeadsWebService extends WebServiceClient

{

	public ExperientLeadsWebService(String webAddress, boolean encryptPostParameters) {

		super(webAddress, encryptPostParameters);

	}


	public void setWebAddress(String webAddress){

		super.webAddress = Uri.parse(webAddress);

	}


	public ExperientLeadInfo getLead(String apikey, String actcode, String badgeid, String barcode) throws Exception{

		ContentValues q = new ContentValues();

		q.put("apikey", apikey);
		q.put("actcode", actcode);
		q.put("badgeid", badgeid);
		q.put("barcode", barcode);

		try {

			// No action path is passed, so the request goes to the base address itself; a null or
			// empty body falls through to return null.
			String JSONresult = callWebService(null, q, null, WebMethod.GET, null, null, false);

			if (JSONresult != null && !JSONresult.equalsIgnoreCase("")){

	        	Gson gson = GsonUtils.createGson();
	        	ExperientResponse result = gson.fromJson(JSONresult, ExperientResponse.class);
	        	if (result != null){

	        		if (result.isSuccess()){
	        			return result.getLeadInfo();
	        		} else if (result.getMessages() != null && result.getMessages().length > 0){
	        			// Only the first message is reported; a failed reply with no messages also
	        			// ends in null.
	        			throw new ExceptionHandling.RequestException(result.getMessages()[0].getSeverity(), result.getMessages()[0].getMessage());
	        		}
	        		
	        	}

			}

			return null;

		} catch (Exception ex){

			ex.printStackTrace();

			throw ex;

		}

	}

}
