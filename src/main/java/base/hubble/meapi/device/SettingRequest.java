/*
 * Prepares a PUT to the settings path of one device. The body is the given Setting, carrying its
 * api_key and settings list, serialised to JSON through the inherited gson instance. getResponse
 * casts the parsed result to SettingResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class SettingRequest extends JsonRequest {

	private static final String SETTING_URL = "/devices/%s/settings.json";
	
	class SettingRequestData {
		private String api_key;
		
		private Setting[] settings;
		
		public SettingRequestData(String api_key, Setting[] settings) {
			this.api_key = api_key;
			this.settings = settings;
		}
	}
	
	public SettingRequest(String api_key, String device_id, Setting setting) {
		
		// Only device_id is substituted, unencoded, and the resulting path is appended to
		// PublicDefines.SERVER_URL.
		String device_url = String.format(SETTING_URL, device_id);
		
        setUrl(PublicDefines.SERVER_URL + device_url);
        setMethod("PUT");
        setJsonData(gson.toJson(setting));
	}
	
	public SettingResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (SettingResponse)this.getResponse(SettingResponse.class);
	}
}
