/*
 * Reply type that adds no fields to those inherited from JsonResponse.
 */
package base.hubble.meapi.device;

import base.hubble.meapi.JsonResponse;

public class SettingResponse extends JsonResponse {
}
