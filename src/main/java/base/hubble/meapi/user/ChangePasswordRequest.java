/*
 * Builds a PUT that changes the signed-in user's password. The session key goes into the api_key
 * query value, and the JSON body carries the current password and the new one. getResponse casts
 * the parsed result to UserInformation.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ChangePasswordRequest extends JsonRequest {

	private final static String CHANGE_PASSWORD_URI = "/v1/users/me/change_password.json?api_key=%s";

	private static final String CHANGE_PASSWORD_PARAM_CURRENT_PASSWORD = "current_password";
	private static final String CHANGE_PASSWORD_PARAM_PASSWORD = "password";
	private static final String CHANGE_PASSWORD_PARAM_PASSWORD_CONFIRMATION = "password_confirmation";

	public ChangePasswordRequest(String session_key, String current_password, String password) {
		// set up url
		String api = String.format(CHANGE_PASSWORD_URI, session_key);

        Map<String, String> data = new HashMap<String, String>();
        data.put(CHANGE_PASSWORD_PARAM_CURRENT_PASSWORD, current_password);
        data.put(CHANGE_PASSWORD_PARAM_PASSWORD, password);
        // The new password also fills the confirmation field, so the two always match and the
        // caller supplies the new password only once.
        data.put(CHANGE_PASSWORD_PARAM_PASSWORD_CONFIRMATION, password);

        setUrl(PublicDefines.SERVER_URL + api);
        setMethod("PUT");
        setJsonData(data);
	}

	public UserInformation getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (UserInformation)this.getResponse(UserInformation.class);
	}
}
