/*
 * Builds a GET that asks whether a device, named by the mac string in the path, exists on the
 * server. The API key goes in the query string, and getResponse parses the reply as
 * CheckExistResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class CheckExistRequest extends JsonRequest {
	
	private static final String CHECK_EXIST_URL = "/v1/devices/%s/check_exist.json?api_key=%s";

	public CheckExistRequest(String apiKey, String mac) {
		// The argument order must be mac and then apiKey to match the placeholders; neither value
		// is URL-encoded.
		String url = String.format(CHECK_EXIST_URL, mac, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod("GET");
	}
	
	public CheckExistResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (CheckExistResponse) getResponse(CheckExistResponse.class);
	}
}
