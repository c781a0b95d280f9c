/*
 * Builds a PUT to a device's basic-info endpoint. The device is named by id in the path, and the
 * API key goes inside the JSON body, not the query string. One constructor changes only the name;
 * the others can also send mode, firmware version, time zone, host ssid and router, and optionally
 * mcc. getResponse parses every reply as RegisterResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class ChangeCamNameRequest extends JsonRequest {

	/**
	 * %s takes the device id string unencoded; id abc gives /v1/devices/abc/basic.json.
	 */
	private static final String CHANGE_CAM_NAME_URI = "/v1/devices/%s/basic.json";
	
	private static final String MODE = "mode";
	private static final String FWVERSION = "firmware_version";
	private static final String TIMEZONE = "time_zone";	
	private static final String HOSTSSID = "host_ssid";
	private static final String HOSTROUTER = "host_router";
    private static final String MCC = "mcc";

	/**
	 * Puts both name and api_key without null checks, so a null name still goes into the map.
	 */
	public ChangeCamNameRequest(String apiKey, String deviceID,
			String newCameraName) {
		String url = String.format(CHANGE_CAM_NAME_URI, deviceID);
		setMethod("PUT");
		setUrl(PublicDefines.SERVER_URL + url);
		Map<String, Object> json = new HashMap<String, Object>();
		json.put("name", newCameraName);
		json.put("api_key", apiKey);
		setJsonData(json);
	}
	
	// Only the non-null values are sent
	public ChangeCamNameRequest(String apiKey, String deviceID,
			String newCameraName, String mMode, String fwVersion,
			String timezone, String hostssid, String hostrouter) {
		String url = String.format(CHANGE_CAM_NAME_URI, deviceID);
		setMethod("PUT");
		setUrl(PublicDefines.SERVER_URL + url);
		Map<String, Object> json = new HashMap<String, Object>();
		if(newCameraName!=null)
			json.put("name", newCameraName);
		// api_key is added without a null check, unlike the optional fields around it.
		json.put("api_key", apiKey);
		if(mMode!=null){
			json.put(MODE, mMode);
		}
		if(fwVersion!=null){
			json.put(FWVERSION,fwVersion);
		}
		if(timezone!=null){
			json.put(TIMEZONE,timezone);
		}
		if(hostssid!=null){
			json.put(HOSTSSID,hostssid);
		}
		if(hostrouter!=null){
			json.put(HOSTROUTER,hostrouter);
		}
		setJsonData(json);
	}

    // Same as above, also sending the mcc when given
	public ChangeCamNameRequest(String apiKey, String deviceID,
						String newCameraName, String mMode, String fwVersion,
						String timezone, String hostssid, String hostrouter, String mcc) {
		// Repeats the eight-argument body step for step, so any edit there must be copied here;
		// mcc follows the same null rule.
		String url = String.format(CHANGE_CAM_NAME_URI, deviceID);
		setMethod("PUT");
		setUrl(PublicDefines.SERVER_URL + url);
		Map<String, Object> json = new HashMap<String, Object>();
		if(newCameraName!=null)
			json.put("name", newCameraName);
		json.put("api_key", apiKey);
		if(mMode!=null){
			json.put(MODE, mMode);
		}
		if(fwVersion!=null){
			json.put(FWVERSION,fwVersion);
		}
		if(timezone!=null){
			json.put(TIMEZONE,timezone);
		}
		if(hostssid!=null){
			json.put(HOSTSSID,hostssid);
		}
		if(hostrouter!=null){
			json.put(HOSTROUTER,hostrouter);
		}
		if(mcc != null){
			json.put(MCC, mcc);
		}
		setJsonData(json);
	}
	
	
	/**
	 * Every constructor's reply is parsed as RegisterResponse.
	 */
	public RegisterResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (RegisterResponse) getResponse(RegisterResponse.class);
	}
}
