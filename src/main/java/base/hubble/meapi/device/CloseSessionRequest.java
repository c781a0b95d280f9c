/*
 * Builds a DELETE that closes a device session, with the mac in the path, the channel id and API
 * key in the query string, and no body; the reply is parsed as CloseSessionResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class CloseSessionRequest extends JsonRequest {
	private static final String CLOSE_SESSION_URI = "/v1/devices/%s/close_session.json?channed_id=%s&api_key=%s";

	public CloseSessionRequest(String apiKey, String mac, String channelID) {
		// The arguments must follow the placeholder order of mac, channelID and then apiKey;
		// channelID fills the channed_id parameter without encoding.
		String requestURL = String.format(CLOSE_SESSION_URI, mac, channelID, apiKey);
		
		setUrl(PublicDefines.SERVER_URL + requestURL);
		setMethod("DELETE");
	}
	
	public CloseSessionResponse getResponse() throws SocketTimeoutException, MalformedURLException, IOException {
		return (CloseSessionResponse) getResponse(CloseSessionResponse.class);
	}
}
