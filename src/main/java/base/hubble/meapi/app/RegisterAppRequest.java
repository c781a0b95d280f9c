/*
 * Builds a POST that registers an app. The API key goes in the query string, and the device code
 * and name go in a JSON map body, along with the software version when the four-argument
 * constructor is used. getResponse parses the reply as RegisterAppResponse.
 */
package base.hubble.meapi.app;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RegisterAppRequest extends JsonRequest {
	private static final String REGISTER_APP_URI = "/v1/apps/register.json?api_key=%s";
	private static final String REGISTER_APP_PARAM1 = "device_code";
	private static final String REGISTER_APP_PARAM2 = "name";
	private static final String REGISTER_APP_PARAM3 = "software_version";
	
	public RegisterAppRequest(String apiKey, String deviceCode, String name, String software_version) {
		String requestURL = String.format(REGISTER_APP_URI, apiKey);
		// A null argument is still put into the map under its key. Key order in a HashMap is not
		// fixed, so nothing should depend on the field order of the body.
		Map<String, Object> json = new HashMap<String, Object>();
		json.put(REGISTER_APP_PARAM1, deviceCode);
		json.put(REGISTER_APP_PARAM2, name);
		json.put(REGISTER_APP_PARAM3, software_version);
		
		setMethod("POST");
		setUrl(PublicDefines.SERVER_URL + requestURL);
		setJsonData(json);
	}
	/**
	 * Leaves the software_version key out entirely, rather than sending it empty.
	 */
	public RegisterAppRequest(String apiKey, String deviceCode, String name) {
		String requestURL = String.format(REGISTER_APP_URI, apiKey);
		Map<String, Object> json = new HashMap<String, Object>();
		json.put(REGISTER_APP_PARAM1, deviceCode);
		json.put(REGISTER_APP_PARAM2, name);

		setMethod("POST");
		setUrl(PublicDefines.SERVER_URL + requestURL);
		setJsonData(json);
	}
	
	public RegisterAppResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (RegisterAppResponse) getResponse(RegisterAppResponse.class);
	}
}
