/*
 * Builds a POST to the upload token endpoint with the api key under "api_key" in the JSON body.
 * getResponse casts the parsed result to UploadTokenResponse.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class UploadTokenRequest extends JsonRequest {

	private final static String UPLOAD_TOKEN_URI = "/v1/users/upload_token.json";

	private static final String UPLOAD_TOKEN_PARAM_API_KEY = "api_key";

	public UploadTokenRequest(String api_key) {

		Map<String, String> data = new HashMap<String, String>();
		// Same body shape as ResetUploadTokenRequest; this request differs in endpoint and uses
		// POST rather than PUT.
		data.put(UPLOAD_TOKEN_PARAM_API_KEY, api_key);
		setUrl(PublicDefines.SERVER_URL + UPLOAD_TOKEN_URI);
        setMethod("POST");
        setJsonData(data);
	}

	public UploadTokenResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (UploadTokenResponse)this.getResponse(UploadTokenResponse.class);
	}
}
