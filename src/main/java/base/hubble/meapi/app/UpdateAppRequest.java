package base.hubble.meapi.app;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

public class UpdateAppRequest extends JsonRequest {
	private static final String UPDATE_APP_URI = "/v1/apps/%d.json?&api_key=%s&name=%s";

	public UpdateAppRequest(String apiKey, int appID, String name) {
		// Arguments must follow placeholder order: appID, apiKey, then name. All values go in the
		// query string, the name URL-encoded, and the PUT has no body.
		String url = String.format(UPDATE_APP_URI, appID, apiKey, URLEncoder.encode(name));
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod("PUT");
	}

	public UpdateAppResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (UpdateAppResponse) getResponse(UpdateAppResponse.class);
	}
}
