/*
 * Builds a GET for a device's playlist tied to one event and decodes the reply as
 * GetRecordedVideosResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class GetRecordedVideosRequest extends JsonRequest
{
    private static final String GET_RECORD_VIDEOS_URL = "/v1/devices/%s/playlist.json?event=%s&api_key=%s";

    public GetRecordedVideosRequest(String apiKey, String deviceID, String eventID)
    {
        // The order of the format arguments matters: deviceID fills the path, eventID fills the
        // event parameter and apiKey comes last. A null eventID becomes the text "null" in the
        // query.
        String requestUrl = String.format(GET_RECORD_VIDEOS_URL, deviceID, eventID, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestUrl);
        this.setMethod("GET");
    }

    public GetRecordedVideosResponse getResponse() throws SocketTimeoutException,
            MalformedURLException, IOException
    {
        return (GetRecordedVideosResponse)super.getResponse(GetRecordedVideosResponse.class);
    }
}
