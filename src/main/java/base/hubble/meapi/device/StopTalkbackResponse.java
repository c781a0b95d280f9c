/*
 * Holds the reply to stopping talkback: the device response text and its code, both as strings,
 * with a getter and setter for each.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class StopTalkbackResponse extends JsonResponse {

	private String device_response;
	
	private String device_response_code;
	
	public String getDevice_response() {
		return device_response;
	}

	public void setDevice_response(String device_response) {
		this.device_response = device_response;
	}

	public String getDevice_response_code() {
		return device_response_code;
	}

	public void setDevice_response_code(String device_response_code) {
		this.device_response_code = device_response_code;
	}
}
