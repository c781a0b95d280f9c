/*
 * Builds a DELETE for a list of one device's events and decodes the reply as SimpleJsonResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.SimpleJsonResponse;

import java.io.IOException;
import java.net.URLEncoder;

public class DeleteEventRequest extends JsonRequest {
    private static final String DELETE_URI = "/v1/devices/%s/events.json?api_key=%s&event_ids=%s";

    public DeleteEventRequest(String apiKey, String deviceID, String event_id_list) {
        // The id list is form-encoded before it goes into the query, so "12,34" is sent as
        // "12%2C34". deviceID and apiKey are inserted as given.
        String requestURL = String.format(DELETE_URI, deviceID, apiKey, URLEncoder.encode(event_id_list));
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("DELETE");
    }

    public SimpleJsonResponse getResponse() throws IOException {
        return (SimpleJsonResponse)super.getResponse(SimpleJsonResponse.class);
    }
}
