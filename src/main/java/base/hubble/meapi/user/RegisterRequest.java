/*
 * Builds a POST to the registration endpoint with the name, email and password in the JSON body.
 * The password is sent twice, once as the confirmation. getResponse casts the parsed result to
 * UserInformation.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonRequest;
import base.hubble.meapi.PublicDefines;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends JsonRequest {

    private final static String REGISTER_URI = "/v1/users/register.json";

    // sub json
    private static final String REGISTER_PARAM1 = "name"; // name
    private static final String REGISTER_PARAM2 = "email"; // email address
    private static final String REGISTER_PARAM3 = "password"; // password
    private static final String REGISTER_PARAM4 = "password_confirmation"; // password_confirmation

    /**
     * The arguments come in the order name, password, email, which differs from the key order; a
     * caller that passes the email second would send it as the password.
     */
    public RegisterRequest(String name, String pwd, String email) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(REGISTER_PARAM1, name);
        data.put(REGISTER_PARAM2, email);
        data.put(REGISTER_PARAM3, pwd);
        // Reusing pwd for the confirmation means the two fields always match.
        data.put(REGISTER_PARAM4, pwd);

        setUrl(PublicDefines.SERVER_URL + REGISTER_URI);
        setMethod("POST");
        setJsonData(data);
    }
    
	public UserInformation getResponse() throws MalformedURLException,
			SocketTimeoutException, IOException {
		return (UserInformation)this.getResponse(UserInformation.class);
	}
	
}
