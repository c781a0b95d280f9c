package base.hubble.meapi;

/**
 * A reply with no payload beyond the common status fields.
 */
public class SimpleJsonResponse extends JsonResponse {
}
