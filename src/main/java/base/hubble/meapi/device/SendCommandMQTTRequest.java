/*
 * Builds a device command request in one of two forms. One goes through the server as a POST with
 * a JSON body. The other goes straight to a local address as a GET with the command in the query.
 * Both decode the reply as SendCommandMQTTResponse through getResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class SendCommandMQTTRequest extends JsonRequest {

    private static final String SEND_COMMAND_MQTT_URI = "/v1/devices/command.json?api_key=%s";
    private static final String SEND_COMMAND_MQTT_SETTINGS_URI = "/v1/devices/settings.json?api_key=%s";
    private static final String SEND_COMMAND_HTTP_METHOD = "POST";
    private static final String SEND_COMMAND_PARAM1 = "app_id";
    private static final String SEND_COMMAND_PARAM2 = "key";
    private static final String SEND_COMMAND_PARAM3 = "value";
    private static final String SEND_COMMAND_PARAM4 = "registration_id";

    public SendCommandMQTTRequest(String apiKey, String appID, String command, String value, String registrationId)
    {
        String requestURL = String.format(SEND_COMMAND_MQTT_URI, apiKey);
        // The body holds app_id, key (holding the command), value and registration_id, and the URL
        // carries only the api key.
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(SEND_COMMAND_PARAM1, appID);
        json.put(SEND_COMMAND_PARAM2, command);
        json.put(SEND_COMMAND_PARAM3, value);
        json.put(SEND_COMMAND_PARAM4, registrationId);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(SEND_COMMAND_HTTP_METHOD);
        this.setJsonData(json);
    }

    public SendCommandMQTTRequest(String localInetAddress, String command)
    {
        // Skips the server URL entirely: a base B and a command C give the URL B/?C. The command
        // is used as given, so any key=value pairs must already be in query form, and no JSON body
        // is set.
        String requestURL = localInetAddress + "/?" + command;
        this.setUrl(requestURL);
        this.setMethod("GET");
    }

    public SendCommandMQTTResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException
    {
        return (SendCommandMQTTResponse)super.getResponse(SendCommandMQTTResponse.class);
    }
}
