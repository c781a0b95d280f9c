/*
 * Reply whose talkback session payload getData returns as parsed, with no default put in its
 * place.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class CreateTalkbackSessionResponse extends JsonResponse {
	private CreateTalkbackSessionResponseData data;

	public CreateTalkbackSessionResponseData getData() {
		return data;
	}
}
