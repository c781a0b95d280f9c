/*
 * Reply type that adds no fields to those inherited from JsonResponse.
 */
package base.hubble.meapi.user;

import base.hubble.meapi.JsonResponse;

public class ResetUploadTokenResponse extends JsonResponse {
}
