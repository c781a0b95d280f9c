/*
 * Builds a POST to the forgot-password endpoint with the user identifier sent under the "login"
 * key. getResponse casts the parsed result to SimpleJsonResponse.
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

public class ForgotPasswordRequest extends JsonRequest {

	private final static String FORGOT_PASSWORD_URI = "/v1/users/forgot_password.json";

	private static final String FORGOT_PASSWORD_PARAM_USER_ID = "login";
	
	public ForgotPasswordRequest(String user_id) {
		
        Map<String, String> data = new HashMap<String, String>();
        // Setting the URL before the map is filled does not matter, because the map is complete
        // before setJsonData receives it.
        setUrl(PublicDefines.SERVER_URL + FORGOT_PASSWORD_URI);
        data.put(FORGOT_PASSWORD_PARAM_USER_ID, user_id);
        setMethod("POST");
        setJsonData(data);
	}

	public SimpleJsonResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (SimpleJsonResponse)this.getResponse(SimpleJsonResponse.class);
	}

}
