/*
 * Calls the remote service's mapping endpoints. getMappingConfig fetches an event's mapping text
 * and turns the service's RESULT: marker replies into exceptions. registerSampleScan sends a
 * scan's raw Base64 data and reports whether the reply was the success marker.
 */
package ralmetix.MyFair.webservice;

import android.content.ContentValues;
import android.net.Uri;

import ralmetix.AndroidHelper.webservices.WebServiceClient;
import ralmetix.MyFair.ExceptionHandling;

public class MappingWebService extends WebServiceClient {

	public MappingWebService(String webAddress, boolean encryptPostParameters) {

		super(webAddress, encryptPostParameters);

	}

	public void setWebAddress(String webAddress) {

		super.webAddress = Uri.parse(webAddress);

	}

	public String getMappingConfig(String eventID) throws Exception {

		ContentValues q = new ContentValues();

		// For event ID 42 the action path is events/42/mapping; the query carries no values.
		String actionUrl = "events/" + eventID + "/mapping";

		String result = callWebService(actionUrl, q, "", WebMethod.GET, null, null, false);

		if (result == null || result.equalsIgnoreCase(""))
			return null;

		// The two exact matches are checked first. The contains checks then throw for any reply
		// holding RESULT:INVALID or RESULT:ERROR anywhere, and any other text is returned
		// unchanged as the mapping.
		if (result.equalsIgnoreCase("RESULT:EVENT NOT FOUND")) {
			throw new ExceptionHandling.ConfigReceptionException("There is currently no information regarding this event. Check if the EventID is correct.");
		}
		else if (result.equalsIgnoreCase("RESULT:EVENT DOES NOT HAVE A MAPPING")) {
			throw new ExceptionHandling.GeneralReceptionException();
		} else if (result.contains("RESULT:INVALID")) {
			throw new ExceptionHandling.ConfigReceptionException("Invalid request arguments supplied.");
		} else if (result.contains("RESULT:ERROR")) {
			throw new ExceptionHandling.ConfigReceptionException("Error in remote server. Please contact Lead Retrieval");
		}

		return result;

	}

	public boolean registerSampleScan(String EventID, String EventName, String RawDataB64)
			throws Exception {

		String action = "registerscan";

		ContentValues q = new ContentValues();
		boolean result = false;

		q.put("eventid", EventID);
		q.put("eventname", EventName);
		q.put("rawdata64", RawDataB64);

		try {

			String JSONresult = callWebService(action, q, false);

			// The reply must be the JSON string including its surrounding quotes, compared
			// ignoring case; any other reply returns false rather than throwing.
			if (JSONresult != null && JSONresult.equalsIgnoreCase("\"RESULT:SUCCESS\""))
				result = true;

		} catch (Exception ex) {

			throw ex;

		}

		return result;

	}

}
