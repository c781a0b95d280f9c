/*
 * Builds a GET request for the app list, with the API key in the query string, and parses the
 * reply as a GetAppsResponse through the inherited JsonRequest calls.
 */
package base.hubble.meapi.app;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class GetAppsRequest extends JsonRequest{
	private static final String GET_APPS_LIST_URI = "/v1/apps.json?&api_key=%s";
	
	public GetAppsRequest(String apiKey) {
		// String.format inserts apiKey exactly as given and does not URL-encode it.
		String url = String.format(GET_APPS_LIST_URI, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod("GET");
	}
	
	public GetAppsResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (GetAppsResponse) getResponse(GetAppsResponse.class);
	}
}
