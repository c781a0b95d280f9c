/*
 * Builds a POST to the authentication_token endpoint with the login id and password in the JSON
 * body, and sends no session key. getResponse casts the parsed result to LoginResponse2, which
 * reads authentication_token rather than the access_token that LoginResponse reads.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class LoginRequest2 extends JsonRequest {
    private final static String LOGIN_URI = "/v1/users/authentication_token";
    
    // sub json
    private static final String LOGIN_PARAM1	 = "login"; // id
    private static final String LOGIN_PARAM2 	 = "password"; // password
    
    public LoginRequest2(String id, String password)
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put(LOGIN_PARAM1, id);
        data.put(LOGIN_PARAM2, password);
        
        setUrl(PublicDefines.SERVER_URL + LOGIN_URI);
        setMethod("POST");
        setJsonData(data);
    }
    
	public LoginResponse2 getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (LoginResponse2)this.getResponse(LoginResponse2.class);
	}
}
