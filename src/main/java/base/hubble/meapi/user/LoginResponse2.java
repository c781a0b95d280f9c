/*
 * Reads the authentication token from the nested data object; getAuthenticationToken throws
 * NullPointerException when data is null.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonResponse;

public class LoginResponse2 extends JsonResponse {
	
    private LoginResult data;
    
    class LoginResult {
    	private String authentication_token;
    }

    public String getAuthenticationToken() {
        return data.authentication_token;
    }
}
