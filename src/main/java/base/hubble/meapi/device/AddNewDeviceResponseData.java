/*
 * Holds the data returned after a device is registered: its numeric id, registration id, auth
 * token, signature and plan id, readable only through getters.
 */
package base.hubble.meapi.device;

public class AddNewDeviceResponseData {
	private int id;
	private String registration_id;
	private String auth_token;	//use it for authentication with hubble server
	private String signature;
	private String plan_id;
	
	public int getID() {
		return id;
	}
	
	public String getRegistrationID() {
		return registration_id;
	}
	
	public String getAuth_token() {
		return auth_token;
	}

	public String getSignature() {
		return signature;
	}

	public String getPlan_id() {
		return plan_id;
	}
}
