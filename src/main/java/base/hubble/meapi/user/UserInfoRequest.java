/*
 * Builds a GET for the signed-in user's record, with the session key as the api_key query value.
 * getResponse casts the parsed result to UserInformation.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class UserInfoRequest extends JsonRequest {

	private final static String USER_INFO_URI = "/v1/users/me.json";
	private final static String USER_INFO_PARAM = "?api_key=%s";

	public UserInfoRequest(String session_key) {
		// Path and query are kept in separate constants and concatenated, so key "k" gives
		// SERVER_URL + "/v1/users/me.json?api_key=k".
		setUrl(PublicDefines.SERVER_URL + USER_INFO_URI + String.format(USER_INFO_PARAM, session_key));
        setMethod("GET");
	}

	public UserInformation getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (UserInformation)this.getResponse(UserInformation.class);
	}
}
