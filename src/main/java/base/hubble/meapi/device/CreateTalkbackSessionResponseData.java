/*
 * Plain holder for three strings returned when a talk-back session is created: the registration
 * id, the session key and the stream id. Each has a getter and a setter and reads null until it is
 * set.
 */
package base.hubble.meapi.device;

public class CreateTalkbackSessionResponseData {

    private String registration_id;
    private String session_key;
    private String stream_id;

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

    public String getSession_key() {
        return session_key;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }

    public String getStream_id() {
        return stream_id;
    }

    public void setStream_id(String stream_id) {
        this.stream_id = stream_id;
    }
}
