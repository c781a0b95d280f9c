/*
 * Builds a POST that registers a device and decodes the reply as RegisterResponse. The two
 * constructors produce the same URL and method and differ only in the JSON body, where the longer
 * one adds host_ssid and host_router. Body keys come from the REGISTER_PARAM constants, so
 * renaming a server field means changing one constant.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends JsonRequest
{
    private static final String REGISTER_URI        = "/v1/devices/register.json?api_key=%s";
    private static final String REGISTER_HTTP_METHOD = "POST";
    private static final String REGISTER_PARAM1 = "name";
    private static final String REGISTER_PARAM2 = "registration_id";
    private static final String REGISTER_PARAM3 = "device_model_id";
    private static final String REGISTER_PARAM4 = "mode";
    private static final String REGISTER_PARAM5 = "firmware_version";
    private static final String REGISTER_PARAM6 = "time_zone";
    private static final String REGISTER_PARAM7 = "host_ssid";
    private static final String REGISTER_PARAM8 = "host_router";

    public RegisterRequest(String apiKey, String name, String regID,
                             String deviceModelID, String mode,
                             String fwVersion, String timeZone)
    {
        // Six entries: name, registration_id, device_model_id, mode, firmware_version and
        // time_zone. A null argument is still stored under its key with a null value, because
        // HashMap accepts nulls.
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(REGISTER_PARAM1, name);
        json.put(REGISTER_PARAM2, regID);
        json.put(REGISTER_PARAM3, deviceModelID);
        json.put(REGISTER_PARAM4, mode);
        json.put(REGISTER_PARAM5, fwVersion);
        json.put(REGISTER_PARAM6, timeZone);
        String requestURL = String.format(REGISTER_URI, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(REGISTER_HTTP_METHOD);
        this.setJsonData(json);
    }

    /**
     * Repeats the six-entry body of the shorter constructor before adding host_ssid and
     * host_router, so any change to the shared fields must be made in both constructors.
     */
    public RegisterRequest(String apiKey, String name, String regID,
            String deviceModelID, String mode,
            String fwVersion, String timeZone, String host_ssid, String host_router)
    {
        Map<String, Object> json = new HashMap<String, Object>();
        json.put(REGISTER_PARAM1, name);
        json.put(REGISTER_PARAM2, regID);
        json.put(REGISTER_PARAM3, deviceModelID);
        json.put(REGISTER_PARAM4, mode);
        json.put(REGISTER_PARAM5, fwVersion);
        json.put(REGISTER_PARAM6, timeZone);
        json.put(REGISTER_PARAM7, host_ssid);
        json.put(REGISTER_PARAM8, host_router);
        String requestURL = String.format(REGISTER_URI, apiKey);
        this.setUrl(PublicDefines.SERVER_URL + requestURL);
        this.setMethod(REGISTER_HTTP_METHOD);
        this.setJsonData(json);
    }

    public RegisterResponse getResponse() throws MalformedURLException, SocketTimeoutException,
            IOException {
        // Casts the inherited result; if a different type is returned, the cast throws
        // ClassCastException.
        return (RegisterResponse)super.getResponse(RegisterResponse.class);
    }
}
