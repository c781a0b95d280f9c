/*
 * Reads the access token from the nested data object; getAccessToken throws NullPointerException
 * when data is null.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonResponse;

public class LoginResponse extends JsonResponse {
	
    private LoginResult data;
    
    class LoginResult {
    	private String access_token;
    }

    public String getAccessToken() {
        return data.access_token;
    }
}
