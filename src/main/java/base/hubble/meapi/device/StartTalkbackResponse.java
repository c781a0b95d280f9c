/*
 * Holds the result of starting talkback: the device's reply and reply code, both kept as strings,
 * plus the relay server IP and port, each exposed through a getter and setter.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class StartTalkbackResponse extends JsonResponse {

	private String device_response;
	
	private String device_response_code;
	
	private String relay_server_ip;
	
	/**
	 * An int, so it reads 0 until something sets it.
	 */
	private int relay_server_port;
	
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

	public String getRelay_server_ip() {
		return relay_server_ip;
	}

	public void setRelay_server_ip(String relay_server_ip) {
		this.relay_server_ip = relay_server_ip;
	}

	public int getRelay_server_port() {
		return relay_server_port;
	}

	public void setRelay_server_port(int relay_server_port) {
		this.relay_server_port = relay_server_port;
	}
}
