/*
 * Builds a GET for one device's details on a given date and decodes the reply into the same
 * GetCameraInfoResponse type that GetCameraInfoRequest uses.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class GetTemperatureDataRequest extends JsonRequest
{
    private static final String GET_TEMPERATURE_URI = "/v1/devices/%s.json?&api_key=%s&date=%s";
    private static final String GET_TEMPERATURE_URI_LOCAL = "/v1/devices/%s.json?&api_key=%s&date=%s";

    public GetTemperatureDataRequest(String apiKey, String device_reg_id, String date)
    {
        // Uses the same path as GetCameraInfoRequest with a date parameter added. The date string
        // is appended as given, so its format is whatever the caller passes in.
        String requestURL = String.format(GET_TEMPERATURE_URI, device_reg_id, apiKey, date);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("GET");
    }

    public GetCameraInfoResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException {
        return (GetCameraInfoResponse)super.getResponse(GetCameraInfoResponse.class);
    }
}
