/*
 * Builds a GET for one of three camera lists, chosen by CamListType, with the API key in the query
 * string and a fixed app_unique_id entry set as JSON data; getResponse parses the reply as
 * CamListResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class CamListRequest extends JsonRequest{
	private static final String SHARED_CAM_URL = "/v1/devices/shared.json?api_key=%s";
	private static final String OWN_CAM_URL = "/v1/devices/own.json?api_key=%s";
	private static final String PUBLIC_CAM_URL = "/v1/devices/public.json?api_key=%s";
	private static final String CAM_LIST_HTTP_METHOD = "GET";
	
	public static enum CamListType
	{
		OWN,
		PUBLIC,
		SHARED
	}
	
	public CamListRequest(String apiKey, CamListType type) {
		// OWN is the default, so any type other than PUBLIC or SHARED, null included, keeps this
		// own-devices URL.
		String url = String.format(OWN_CAM_URL, apiKey);
		if (type == CamListType.PUBLIC)
		{
			url = String.format(PUBLIC_CAM_URL, apiKey);
		}
		else if(type == CamListType.SHARED)
		{
			url = String.format(SHARED_CAM_URL, apiKey);
		}
		Map<String, Object> json = new HashMap<String, Object>();
		// This value does not come from any argument, so every instance sends the same id.
		json.put("app_unique_id", "petcam_gcm");
		setJsonData(json);
		setUrl(PublicDefines.SERVER_URL + url);

		setMethod(CAM_LIST_HTTP_METHOD);
	}
	
	public CamListResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (CamListResponse) getResponse(CamListResponse.class);
	}
}
