/*
 * Builds the same session-creation POST as CreateSessionKeyRequest but decodes the reply as
 * CreateSessionKeyResponse2. Each constructor sets the URL, the method and a JSON body. The longer
 * constructor also puts the client's NAT address and port into the body, and getResponse sends
 * whichever request was configured.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class CreateSessionKeyRequest2 extends JsonRequest
{
    private static final String CREATE_SESSION_KEY_URI_V1 = "/v1/devices/%s/create_session.json?api_key=%s";
    private static final String CREATE_SESSION_KEY_URI_V2 = "/v2/devices/%s/create_session.json?api_key=%s";
    private static final String CREATE_SESSION_KEY_HTTP_METHOD = "POST";
    private static final String CREATE_SESION_KEY_PARAM_CLIENT_NAT_IP = "client_nat_ip";
    private static final String CREATE_SESSION_KEY_PARAM1 = "client_type";
    private static final String CREATE_SESSION_KEY_PARAM_CLIENT_NAT_PORT = "client_nat_port";

    public CreateSessionKeyRequest2(String apiKey, String deviceID, String client_type){
        String requestURL;
        // The same version rule appears in the second constructor and in CreateSessionKeyRequest,
        // so any change to it must be made in all three places.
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

    /**
     * The body carries client_type, client_nat_ip and client_nat_port. The int port is autoboxed
     * to an Integer when it goes into the map, so it is never null, while the ip and the type may
     * be.
     */
    public CreateSessionKeyRequest2(String apiKey, String deviceID, String client_type,
                                   String client_nat_ip, int client_nat_port){
        String requestURL;
        // Picks the v2 path when the server URL contains "dev-api", and v1 otherwise.
        if(PublicDefines.SERVER_URL.contains("dev-api"))
            requestURL = String.format(CREATE_SESSION_KEY_URI_V2, deviceID, apiKey);
        else
            requestURL = String.format(CREATE_SESSION_KEY_URI_V1, deviceID, apiKey);
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(CREATE_SESSION_KEY_PARAM1, client_type);
        json.put(CREATE_SESION_KEY_PARAM_CLIENT_NAT_IP, client_nat_ip);
        json.put(CREATE_SESSION_KEY_PARAM_CLIENT_NAT_PORT, client_nat_port);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(CREATE_SESSION_KEY_HTTP_METHOD);
        this.setJsonData(json);
    }



    public CreateSessionKeyResponse2 getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException
    {
        // Passes the response class to the inherited getResponse and casts the result; the cast
        // throws ClassCastException if that call returns some other type.
        return (CreateSessionKeyResponse2)super.getResponse(CreateSessionKeyResponse2.class);
    }
}
