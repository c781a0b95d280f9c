/*
 * Builds a PUT to the upload token reset endpoint with the api key in the JSON body. getResponse
 * casts the parsed result to ResetUploadTokenResponse.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ResetUploadTokenRequest extends JsonRequest {

	private final static String RESET_UPLOAD_TOKEN_URI = "/v1/users/reset_upload_token.json";

	private static final String RESET_UPLOAD_TOKEN_PARAM_API_KEY = "api_key";

	public ResetUploadTokenRequest(String api_key) {

		Map<String, String> data = new HashMap<String, String>();
		// Here the api key travels in the body under "api_key", not in the query string as it does
		// in ChangePasswordRequest.
		data.put(RESET_UPLOAD_TOKEN_PARAM_API_KEY, api_key);
		setUrl(PublicDefines.SERVER_URL + RESET_UPLOAD_TOKEN_URI);
        setMethod("PUT");
        setJsonData(data);
	}

	public ResetUploadTokenResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (ResetUploadTokenResponse)this.getResponse(ResetUploadTokenResponse.class);
	}
}
