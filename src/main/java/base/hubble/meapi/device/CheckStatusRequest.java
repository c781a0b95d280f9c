/*
 * Builds a GET for a device's status, with the mac string in the path and the API key in the query
 * string; getResponse parses the reply as CheckStatusResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class CheckStatusRequest extends JsonRequest {

	private static final String CHECK_STATUS_URL = "/v1/devices/%s/check_status.json?api_key=%s";
	
	public CheckStatusRequest(String apiKey, String mac)
	{
		// The arguments must be mac first and then apiKey, following the placeholder order;
		// neither value is encoded.
		String url = String.format(CHECK_STATUS_URL, mac, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod("GET");
	}
	
	public CheckStatusResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (CheckStatusResponse) getResponse(CheckStatusResponse.class);
	}
}
