/*
 * Wraps the outcome of a command sent to a device. The constructor takes the command text and an
 * HttpResponse, copies the HTTP status code and raw body into a DeviceCmdMQTTResponse, nests that
 * inside a SendCommandMQTTResponseData, and also records the code as the inherited status. Callers
 * reach the result through getSendCommandMQTTResponseData().getDevice_response().
 */
package base.hubble.meapi.device;

import base.hubble.meapi.HttpResponse;
import base.hubble.meapi.JsonResponse;

public class SendCommandMQTTResponse extends JsonResponse{
	
	private SendCommandMQTTResponseData data;
	  
	public SendCommandMQTTResponse(String command, HttpResponse resp) {
		// The body is kept as an unparsed string, and the same response code is stored both in the
		// inner object and as the status.
		data = new SendCommandMQTTResponseData(new DeviceCmdMQTTResponse(command, resp.getResponseCode(), resp.getResponse()));
	    setStatus(resp.getResponseCode());
	}
	
	public SendCommandMQTTResponseData getSendCommandMQTTResponseData() {
		return data;
	}
	
	public class SendCommandMQTTResponseData {

		private DeviceCmdMQTTResponse device_response;
		
		public SendCommandMQTTResponseData(DeviceCmdMQTTResponse resp) {
			this.device_response = resp;
		}

		public DeviceCmdMQTTResponse getDevice_response() {
			return device_response;
		}
	}
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing SendCommandMQTTResponse;
	 * the constructor fills only command, response_code and body and leaves registration_id, mode
	 * and message null.
	 */
	public class DeviceCmdMQTTResponse {
		private String registration_id;
		private String command;
		private String mode;
		private int response_code;
		private String message;
		private String body;
		
		public DeviceCmdMQTTResponse(String command, int response_code, String body) {
			this.command = command;
			this.response_code = response_code;
			this.body = body;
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
			return this.message;
		}
		public String getBody() {
			return this.body;
		}
	}
}
