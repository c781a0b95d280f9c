/*
 * Collects shared playback constants: intent extra keys for a stream URL, event code and
 * registration id, plus mode and message codes.
 */
package base.hubble.constants;

public class Streaming {

	public static final String STR_STREAM_URL = "FFMpegPlaybackActivity_str_stream_url";

	/**
	 * Mode codes: 0 means local HTTP, 1 means remote HTTP.
	 */
	public static final int STREAM_MODE_HTTP_LOCAL = 0;
	public static final int STREAM_MODE_HTTP_REMOTE = 1;

	public static final String EXTRA_EVENT_CODE = "FFMpegPlaybackActivity_str_event_code";
	public static final String EXTRA_REGISTRATION_ID = "FFMpegPlaybackActivity_str_device_mac";
	public static final int MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY = 0xca000003;
	public static final int MSG_VIDEO_STREAM_HAS_STOPPED_FROM_SERVER = 0xca000001;
	public static final String SESSION_KEY_MISMATCHED = "Session key mismatched";

}
