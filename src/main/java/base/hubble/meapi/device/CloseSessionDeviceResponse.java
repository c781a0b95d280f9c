/*
 * Read-only record of a device's reply to a close-session command: device and registration ids,
 * the command and mode, a numeric response code, and the message and body text. Int fields read 0
 * when never filled.
 */
package base.hubble.meapi.device;

public class CloseSessionDeviceResponse {
	private int device_id;
	private String registration_id;
	private String command;
	private String mode;
	private int response_code;
	private String message;
	private String body;
	
	public int getDeviceID() {
		return device_id;
	}

	public String getRegistrationID() {
		return registration_id;
	}

	public String getCommand() {
		return command;
	}

	public String getMode() {
		return mode;
	}

	public int getResponseCode() {
		return response_code;
	}

	public String getMessage() {
		return message;
	}

	public String getBody() {
		return body;
	}
}
