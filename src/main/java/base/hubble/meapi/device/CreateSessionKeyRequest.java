/*
 * Builds a POST that asks the server to create a session for one device and decodes the reply as
 * CreateSessionKeyResponse. The constructor sets the URL, the method and a JSON body that holds
 * only client_type. getResponse sends the request it configured.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class CreateSessionKeyRequest extends JsonRequest
{
    private static final String CREATE_SESSION_KEY_URI_V1 = "/v1/devices/%s/create_session.json?api_key=%s";
    private static final String CREATE_SESSION_KEY_URI_V2 = "/v2/devices/%s/create_session.json?api_key=%s";
    private static final String CREATE_SESSION_KEY_HTTP_METHOD = "POST";
    private static final String CREATE_SESSION_KEY_PARAM1 = "client_type";

    public CreateSessionKeyRequest(String apiKey, String deviceID, String client_type){
        String requestURL;
        // A server URL containing "dev-api" selects the v2 path and any other URL selects v1. Both
        // put deviceID into the path and apiKey into the query, so a null deviceID is formatted as
        // the text "null".
        if(PublicDefines.SERVER_URL.contains("dev-api"))
            requestURL = String.format(CREATE_SESSION_KEY_URI_V2, deviceID, apiKey);
        else
            requestURL = String.format(CREATE_SESSION_KEY_URI_V1, deviceID, apiKey);
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(CREATE_SESSION_KEY_PARAM1, client_type);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(CREATE_SESSION_KEY_HTTP_METHOD);
        this.setJsonData(json);
    }



    public CreateSessionKeyResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException
    {
        return (CreateSessionKeyResponse)super.getResponse(CreateSessionKeyResponse.class);
    }
}
