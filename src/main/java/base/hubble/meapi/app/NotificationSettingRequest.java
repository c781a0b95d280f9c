/*
 * Sends a PUT to one app's notification-settings endpoint. The app id goes into the path, and the
 * inherited gson serializes the settings object, including its API key, into the JSON body.
 */
package base.hubble.meapi.app;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class NotificationSettingRequest extends JsonRequest {

	private static final String NOTIFICATION_SETTING_URI = "/v1/apps/%d/notification_settings.json";
	
	public NotificationSettingRequest(int appID, NotificationSettingRequestData settings) {
		// %d needs an int; app id 12 gives the path /v1/apps/12/notification_settings.json.
		String requestURL = String.format(NOTIFICATION_SETTING_URI, appID);
		
		setJsonData(gson.toJson(settings));
		setUrl(PublicDefines.SERVER_URL + requestURL);
		setMethod("PUT");
	}
	
	public NotificationSettingResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (NotificationSettingResponse) getResponse(NotificationSettingResponse.class);
	}
}
