/*
 * Builds a POST that sends one key/value command to a device and decodes the reply as
 * GPRSSendCommandResponse. Every input except apiKey travels in the JSON body, and the URL carries
 * only the api key.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class GPRSSendCommandRequest extends JsonRequest
{
    private static final String SEND_COMMAND_URI = "/v1/devices/command.json?api_key=%s";
    private static final String SEND_COMMAND_HTTP_METHOD = "POST";
    private final static String TAG = "GPRSSendCommandRequest";
    private static final String SEND_COMMAND_PARAM1 = "registration_id";
    private static final String SEND_COMMAND_PARAM2 = "key";
    private static final String SEND_COMMAND_PARAM3 = "value";
    private static final String SEND_COMMAND_PARAM4 = "app_id";

    public GPRSSendCommandRequest(String apiKey, String device_reg_id, String command, String value, String appID)
    {
        String requestURL = String.format(SEND_COMMAND_URI, apiKey);
        // The body has four entries: registration_id, key (holding the command), value and app_id.
        // The map itself keeps no key order.
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(SEND_COMMAND_PARAM1, device_reg_id);
        json.put(SEND_COMMAND_PARAM2, command);
        json.put(SEND_COMMAND_PARAM3, value);
        json.put(SEND_COMMAND_PARAM4, appID);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(SEND_COMMAND_HTTP_METHOD);
        this.setJsonData(json);
    }

    public GPRSSendCommandResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException
    {

        // Casts the inherited result; if a different type is returned, the cast throws
        // ClassCastException.
        return (GPRSSendCommandResponse)super.getResponse(GPRSSendCommandResponse.class);
    }
}
