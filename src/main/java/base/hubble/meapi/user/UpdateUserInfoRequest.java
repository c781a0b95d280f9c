/*
 * Builds a PUT that updates the signed-in user's email. The session key and the email are both
 * carried in the query string, and no JSON body is sent. getResponse casts the parsed result to
 * UserInformation.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

public class UpdateUserInfoRequest extends JsonRequest {

	private final static String UPDATE_USER_INFO_URI_PARAM = "/v1/users/me.json?api_key=%s&email=%s";

	public UpdateUserInfoRequest(String session_key, String email) {

		// set up url
		String api = String.format(UPDATE_USER_INFO_URI_PARAM, session_key, URLEncoder.encode(email));
        // Only the email is URL-encoded, using the one-argument URLEncoder.encode with the
        // platform default charset, so "x y" becomes "x+y"; the session key is inserted as is.
        setUrl(PublicDefines.SERVER_URL + api);
        setMethod("PUT");
	}

	public UserInformation getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (UserInformation)this.getResponse(UserInformation.class);
	}
}
