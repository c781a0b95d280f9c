/*
 * Reply whose payload getData returns as parsed, with no default put in its place.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class IsAvailableResponse extends JsonResponse {
	private IsAvailableResponseData data;

	public IsAvailableResponseData getData() {
		return data;
	}
}
