/*
 * Builds a POST that asks whether a device, given by its registration id, is available, and
 * decodes the reply as IsAvailableResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class IsAvailableRequest extends JsonRequest
{
    private static final String IS_CAM_AVAILABLE_URI = "/v1/devices/%s/is_available.json?api_key=%s";

    public IsAvailableRequest(String apiKey, String registrationID)
    {
        // The registration id fills the path and apiKey fills the query. No JSON body is set even
        // though the method is POST.
        String requestURL = String.format(IS_CAM_AVAILABLE_URI, registrationID, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("POST");
    }

    public IsAvailableResponse getResponse() throws SocketTimeoutException, MalformedURLException,
            IOException
    {
        return (IsAvailableResponse)super.getResponse(IsAvailableResponse.class);
    }
}
