/*
 * Reply whose upload token payload getData returns as parsed, with no default put in its place.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonResponse;

public class UploadTokenResponse extends JsonResponse {
	private UploadTokenResponseData data;

	public UploadTokenResponseData getData() {
		return data;
	}
}
