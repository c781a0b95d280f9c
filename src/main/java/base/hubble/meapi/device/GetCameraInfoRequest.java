/*
 * Builds a GET for one device's details by registration id and decodes the reply as
 * GetCameraInfoResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class GetCameraInfoRequest extends JsonRequest
{
    private static final String GET_CAM_INFO_URI = "/v1/devices/%s.json?&api_key=%s";

    public GetCameraInfoRequest(String apiKey, String device_reg_id)
    {
        // The registration id fills the path and apiKey fills the query. The request carries no
        // JSON body, so everything it needs is in the URL.
        String requestURL = String.format(GET_CAM_INFO_URI, device_reg_id, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("GET");
    }

    public GetCameraInfoResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException {
        return (GetCameraInfoResponse)super.getResponse(GetCameraInfoResponse.class);
    }
}
