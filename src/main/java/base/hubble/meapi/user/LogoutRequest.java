/*
 * Builds a DELETE to the token removal endpoint, with the session key as the api_key query value
 * and no JSON body. getResponse casts the parsed result to SimpleJsonResponse.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.SimpleJsonResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class LogoutRequest extends JsonRequest {

	private final static String LOGOUT_URI = "/v1/users/remove_token.json?api_key=%s";

	public LogoutRequest(String session_key) {
		// set up url
		String api = String.format(LOGOUT_URI, session_key);
        setUrl(PublicDefines.SERVER_URL + api);
        setMethod("DELETE");
	}

	public SimpleJsonResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (SimpleJsonResponse)this.getResponse(SimpleJsonResponse.class);
	}
}
