/*
 * Builds a POST to the talk-back session endpoint for one device and decodes the reply as
 * CreateTalkbackSessionResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class CreateTalkbackSessionRequest extends JsonRequest {

    private static final String CREATE_TALKBACK_SESSION_URL = "/v1/devices/%s/create_talkback_session.json?api_key=%s";

    public CreateTalkbackSessionRequest(String apiKey, String mac) {
        // The mac argument fills the device slot in the path and apiKey fills the query. No JSON
        // body is set, so only the URL carries data.
        String requestURL = String.format(CREATE_TALKBACK_SESSION_URL, mac, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("POST");
    }

    public CreateTalkbackSessionResponse getResponse() throws MalformedURLException, SocketTimeoutException, IOException {
        return (CreateTalkbackSessionResponse)super.getResponse(CreateTalkbackSessionResponse.class);
    }
}
