/*
 * Builds a POST to the token-creation endpoint with the login id and password in the JSON body. No
 * session key is sent. getResponse casts the parsed result to LoginResponse, which exposes the
 * returned access token. LoginRequest2 does the same against a different endpoint.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class LoginRequest	extends JsonRequest {
	
    private final static String LOGIN_URI = "/v1/users/create_token.json";
    
    // sub json
    private static final String LOGIN_PARAM1	 = "login"; // id
    private static final String LOGIN_PARAM2 	 = "password"; // password
    
    public LoginRequest(String id, String password)
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put(LOGIN_PARAM1, id);
        data.put(LOGIN_PARAM2, password);
        
        setUrl(PublicDefines.SERVER_URL + LOGIN_URI);
        setMethod("POST");
        setJsonData(data);
    }

	public LoginResponse getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (LoginResponse)this.getResponse(LoginResponse.class);
	}
}
