/*
 * Builds a POST to a reset-password path that embeds the user id, with an empty JSON body.
 * getResponse casts the parsed result to SimpleJsonResponse.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.SimpleJsonResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ResetPasswordRequest extends JsonRequest {

	private final static String RESET_PASSWORD_URI = "/v1/users/%s/reset_password.json";

	public ResetPasswordRequest(String user_id) {
		
        Map<String, String> data = new HashMap<String, String>();
        // user_id is inserted unencoded, so "u1" gives the path /v1/users/u1/reset_password.json.
        setUrl(PublicDefines.SERVER_URL + String.format(RESET_PASSWORD_URI, user_id));
        setMethod("POST");
        setJsonData(data);
	}

	public SimpleJsonResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (SimpleJsonResponse)this.getResponse(SimpleJsonResponse.class);
	}
}
