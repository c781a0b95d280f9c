/*
 * Builds a POST to the talkback start endpoint whose JSON body carries the session key and the
 * stream id. getResponse runs the request and casts the parsed result to StartTalkbackResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class StartTalkbackRequest extends JsonRequest {

	private final static String START_TALKBACK_URL = "/devices/start_talk_back.json";

	private static final String START_TALKBACK_PARAM_SESSION_KEY = "session_key";
	private static final String START_TALKBACK_PARAM_STREAM_ID = "stream_id";
	
	
	public StartTalkbackRequest (String session_key, String stream_id) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(START_TALKBACK_PARAM_SESSION_KEY, session_key);
        data.put(START_TALKBACK_PARAM_STREAM_ID, stream_id);
        
        // The base is PublicDefines.RELAY_TALKBACK_SERVER_URL rather than SERVER_URL, so the
        // request goes to whatever host that constant names.
        setUrl(PublicDefines.RELAY_TALKBACK_SERVER_URL + START_TALKBACK_URL);
        setMethod("POST");
        setJsonData(data);
	}

	public StartTalkbackResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (StartTalkbackResponse)this.getResponse(StartTalkbackResponse.class);
	}
}
