/*
 * Reply type that adds no fields to those inherited from JsonResponse.
 */
package base.hubble.meapi.app;

import base.hubble.meapi.JsonResponse;

public class RegisterAppResponse extends JsonResponse {
}
