/*
 * Builds a command request in one of two ways. The first sends a POST through the API server with
 * the command in a JSON body. The second sends a GET directly to a device URL with the command in
 * the query string. getResponse runs either form and casts the parsed result to
 * SendCommandResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class SendCommandRequest extends JsonRequest{

	private static final String TAG = "SendCommandRequest";
	private static final String SEND_COMMAND_URI = "/v1/devices/%s/send_command.json?api_key=%s";
	private static final String SEND_COMMAND_HTTP_METHOD = "POST";
	private static final String SEND_COMMAND_PARAM2 = "command" ;
	
	public SendCommandRequest(String session_key, String reg_id, String command)
	{
		// set up url
		String device_id_encoded = String.format(SEND_COMMAND_URI, reg_id, session_key);
		
		// reg_id fills the path segment and session_key fills the api_key query value, both
		// unencoded; the body is a single "command" entry.
		Map <String, String> data = new HashMap <String, String>();
		data.put(SEND_COMMAND_PARAM2, command);
		
        setUrl(PublicDefines.SERVER_URL + device_id_encoded);
        setMethod(SEND_COMMAND_HTTP_METHOD);
        setJsonData(data);
	}
	
	/**
	 * Sends no JSON body, and the command is appended verbatim without URL encoding, so device_url
	 * "D" and command "c" give "D/?c".
	 */
	public SendCommandRequest(String device_url, String command)
	{
        setUrl(device_url + "/?" + command);
        setMethod("GET");
	}

	public SendCommandResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (SendCommandResponse)this.getResponse(SendCommandResponse.class);
	}
	
	
}
