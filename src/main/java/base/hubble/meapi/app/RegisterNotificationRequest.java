/*
 * POSTs a notification registration for one app. The app id and API key are formatted into the
 * URL, and the notification type and registration id go in a JSON map body. getResponse parses the
 * reply as RegisterNotificationResponse.
 */
package base.hubble.meapi.app;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RegisterNotificationRequest extends JsonRequest {

	private static final String REGISTER_NOTIFICATION_URI = "/v1/apps/%d/register_notifications.json?api_key=%s";

	private static final String REGISTER_NOTIFICATION_PARAM1 = "notification_type";
	private static final String REGISTER_NOTIFICATION_PARAM2 = "registration_id";
	public RegisterNotificationRequest(String apiKey, int appID, String notificationType, String registrationID)
	{
		// The arguments must follow the placeholder order, appID for %d and then apiKey for %s;
		// app 7 with key k gives /v1/apps/7/register_notifications.json?api_key=k.
		String url = String.format(REGISTER_NOTIFICATION_URI, appID, apiKey);
		Map<String, Object> json = new HashMap<String, Object>();
		json.put(REGISTER_NOTIFICATION_PARAM1, notificationType);
		json.put(REGISTER_NOTIFICATION_PARAM2, registrationID);
		
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod("POST");
		setJsonData(json);
	}
	
	public RegisterNotificationResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (RegisterNotificationResponse) getResponse(RegisterNotificationResponse.class);
	}
}
