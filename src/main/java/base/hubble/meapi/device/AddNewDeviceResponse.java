/*
 * Reply whose payload getData returns as parsed, with no default put in its place.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class AddNewDeviceResponse extends JsonResponse {
	private AddNewDeviceResponseData data;

	public AddNewDeviceResponseData getData() {
		return data;
	}
}
