/*
 * Builds the POST that registers a new device, sending its details as a JSON map and the API key
 * in the query string; getResponse parses the reply as AddNewDeviceResponse. The three
 * constructors send different field sets: a base set that includes mode, one that adds the host
 * ssid and router, and one that drops mode and adds imsi and mcc. Each constructor sets the URL,
 * method and body itself, so any change to these shared steps must be made in all three.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class AddNewDeviceRequest extends JsonRequest{
	
	/**
	 * The numeric suffixes do not match the order in which keys are put into the body, so go by
	 * the key name when editing.
	 */
	private static final String REGISTER_PARAM1= "name";
	private static final String REGISTER_PARAM2 = "registration_id";
	private static final String REGISTER_PARAM10 = "mcc";
	
	private static final String REGISTER_PARAM4 = "mode";
	private static final String REGISTER_PARAM5 = "firmware_version";
	private static final String REGISTER_PARAM6 = "time_zone";
	private static final String REGISTER_PARAM7 = "host_ssid";
	private static final String REGISTER_PARAM8 = "host_router";
	private static final String REGISTER_PARAM9 = "imsi_code";
	
	private static final String REGISTER_URI = "/v1/devices/register.json?api_key=%s";
	private static final String REGISTER_HTTP_METHOD = "POST"; 
	/**
	 * Sends name, registration_id, mode, firmware_version and time_zone; a null argument is still
	 * stored under its key.
	 */
	public AddNewDeviceRequest(String apiKey, String name, String regID, String mode, String fwVersion, String timeZone) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put(REGISTER_PARAM1, name);
		json.put(REGISTER_PARAM2, regID);
		json.put(REGISTER_PARAM4, mode);
		json.put(REGISTER_PARAM5, fwVersion);
		json.put(REGISTER_PARAM6, timeZone);
		
		String url = String.format(REGISTER_URI, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod(REGISTER_HTTP_METHOD);
		setJsonData(json);
	}
	
	/**
	 * Sends the same five fields as the base constructor, plus host_ssid and host_router.
	 */
	public AddNewDeviceRequest(String apiKey, String name, String regID, String mode, String fwVersion, String timeZone,
                String host_ssid, String host_router) {
		Map<String, Object> json = new HashMap<String, Object>();
		json.put(REGISTER_PARAM1, name);
		json.put(REGISTER_PARAM2, regID);
		json.put(REGISTER_PARAM4, mode);
		json.put(REGISTER_PARAM5, fwVersion);
		json.put(REGISTER_PARAM6, timeZone);
		json.put(REGISTER_PARAM7, host_ssid);
		json.put(REGISTER_PARAM8, host_router);

		String url = String.format(REGISTER_URI, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod(REGISTER_HTTP_METHOD);
		setJsonData(json);
	}


	/**
	 * The fourth argument here is the firmware version, not mode as in the other constructors, so
	 * callers must not shift arguments across from those forms. This form sends imsi_code and mcc
	 * instead of mode.
	 */
	public AddNewDeviceRequest(String apiKey, String name, String regId, String fwVersion, String timeZone,
						String imsi, String mcc){
		Map<String, Object> json = new HashMap<>();
		json.put(REGISTER_PARAM1, name);
		json.put(REGISTER_PARAM2, regId);
		json.put(REGISTER_PARAM5, fwVersion);
		json.put(REGISTER_PARAM6, timeZone);
		json.put(REGISTER_PARAM9, imsi);
		json.put(REGISTER_PARAM10, mcc);

		String url = String.format(REGISTER_URI, apiKey);
		setUrl(PublicDefines.SERVER_URL + url);
		setMethod(REGISTER_HTTP_METHOD);
		setJsonData(json);
	}

	public AddNewDeviceResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (AddNewDeviceResponse) getResponse(AddNewDeviceResponse.class);
	}
}
