/*
 * Exposes the user id, email, name, authentication token and role held in a nested data object.
 * Every getter reads through data, so each one throws NullPointerException when data is null.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonResponse;

public class UserInformation extends JsonResponse {

	private RegisterResult data;

	class RegisterResult {
		private int id;
		private String email;
		private String name;
		private String authentication_token;
		private String role;
	}

	public int getId() {
		return data.id;
	}

	public String getEmail() {
		return this.data.email;
	}

	public String getName() {
		return this.data.name;
	}

	public String getAuthenticationToken() {
		return this.data.authentication_token;
	}

	public String getRole() {
		return this.data.role;
	}
}
