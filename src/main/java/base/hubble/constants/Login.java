/*
 * Holds the preference keys for a logged-in flag and user token.
 */
package base.hubble.constants;

public  class Login{
	
	public static final String bool_isLoggedIn = "isLoggedIn";
	public static final String STR_USER_TOKEN = "userToken";
}
