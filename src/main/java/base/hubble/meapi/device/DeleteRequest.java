/*
 * Builds a DELETE for one device, addressed by its registration id, and decodes the reply as
 * SimpleJsonResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;
import base.hubble.meapi.SimpleJsonResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

public class DeleteRequest extends JsonRequest {
    private static final String DELETE_URI = "/v1/devices/%s.json?api_key=%s";

    public DeleteRequest(String apiKey, String device_reg_id) {
        // The registration id fills the path and apiKey fills the query, both unencoded, and no
        // JSON body is set.
        String requestURL = String.format(DELETE_URI, device_reg_id, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod("DELETE");
    }

    public SimpleJsonResponse getResponse() throws MalformedURLException,
            SocketTimeoutException, IOException {
        return (SimpleJsonResponse)super.getResponse(SimpleJsonResponse.class);
    }
}
