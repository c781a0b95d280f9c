/*
 * Wraps the outcome of a command request. The constructor packs the command text, HTTP status code
 * and raw response body into a DeviceCmdResponse, nests it in a SendCommandResponseData, and sets
 * the inherited status to the same code. Results are read through
 * getSendCommandResponseData().getDevice_response().
 */
package base.hubble.meapi.device;

import base.hubble.meapi.HttpResponse;
import base.hubble.meapi.JsonResponse;

public class SendCommandResponse extends JsonResponse{
	
	private SendCommandResponseData data;
  
	public SendCommandResponse(String command, HttpResponse resp) {
	    // The response body is stored as the raw string from HttpResponse and is not parsed here.
	    data = new SendCommandResponseData(new DeviceCmdResponse(command, resp.getResponseCode(), resp.getResponse()));
	    setStatus(resp.getResponseCode());
	    getMessage();
	}
	
	public SendCommandResponseData getSendCommandResponseData() {
		return data;
	}
	
	public class SendCommandResponseData {

		private DeviceCmdResponse device_response;
		
		public SendCommandResponseData(DeviceCmdResponse resp) {
			this.device_response = resp;
		}

		public DeviceCmdResponse getDevice_response() {
			return device_response;
		}
	}
	
	/**
	 * A non-static inner class bound to its enclosing response; only command, response_code and
	 * body are set by the constructor, so the other getters return null.
	 */
	public class DeviceCmdResponse {
		private String registration_id;
		private String command;
		private String mode;
		private int response_code;
		private String message;
		private String body;
		
		public DeviceCmdResponse(String command, int response_code, String body) {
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
