/*
 * Builds a POST to the talkback stop endpoint on the relay talkback server, with the session key
 * and stream id in the JSON body. getResponse casts the parsed result to StopTalkbackResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class StopTalkbackRequest extends JsonRequest {

	private final static String STOP_TALKBACK_URL = "/devices/stop_talk_back.json";

	private static final String STOP_TALKBACK_PARAM_SESSION_KEY = "session_key";
	private static final String STOP_TALKBACK_PARAM_STREAM_ID = "stream_id";

	public StopTalkbackRequest(String session_key, String stream_id) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(STOP_TALKBACK_PARAM_SESSION_KEY, session_key);
		data.put(STOP_TALKBACK_PARAM_STREAM_ID, stream_id);
        
		// Same base URL and body keys as StartTalkbackRequest; only the endpoint path differs.
		setUrl(PublicDefines.RELAY_TALKBACK_SERVER_URL + STOP_TALKBACK_URL);
		setMethod("POST");
		setJsonData(data);
	}

	public StopTalkbackResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
		return (StopTalkbackResponse)this.getResponse(StopTalkbackResponse.class);
	}
}
