/*
 * Holds shared constants for the app and its cameras: preference keys, camera command names with
 * the query-string fragments that follow them, defaults, bitrates, resolutions, direction codes
 * and message codes, plus three static helpers. Commands are built by concatenating these strings,
 * as ServerDeviceCommand does with its parameter fragments. The two MAC helpers convert between
 * the 12-character form and the colon-separated form, and return an empty string when the input
 * does not have the expected shape. The hashing helper turns any text into an uppercase hex SHA-1
 * digest. The only mutable state is the static DEVICE_PORT, which every caller shares.
 */
package base.hubble;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

public class PublicDefineGlob {

    private static final String TAG = PublicDefineGlob.class.getSimpleName();
    public final static int SETUP_CAMERA_ACTIVITY_RESULT = 965; // 0x3c5
    public final static String EXTRA_API_KEY = "apiKey";
    public final static String EXTRA_REGISTRATION_ID = "string_registration_id";
    public final static String EXTRA_GO_TO_CAMERA = "go_to_camera";
    public final static String PREFS_NAME = "MBP_SETTINGS";
    public final static String PREFS_SAVED_SERVER_URL = "string_ServerUrl";
    public final static String PREFS_SAVED_PORTAL_TOKEN = "string_PortalToken";
    public final static String PREFS_SAVED_PORTAL_USR = "string_PortalUsr";
    public final static String PREFS_SAVED_PORTAL_ID = "string_PortalUsrId";
    public final static String PREFS_SAVED_PORTAL_PWD = "string_PortalPass";
    public final static String PREFS_USER_ACCES_INFRA_OFFLINE = "bool_InfraOfflineMode";
    public final static String PREFS_SHOULD_HAVE_NOTIFICATIONS = "com.jalbebex.shouldHaveNotifications";
    public final static String PREFS_LAST_NOTIFICATION_TIME = "com.jalbebex.lastNotificationTime";
    public final static String PREFS_IS_FIRST_TIME = "com.jalbebex.isFirstTime";
    public final static String PREFS_SHOULD_SHOW_TUTORIAL = "com.jalbebex_should_show_tutorial";
    public final static String PREFS_MINUTES_BETWEEN_NOTIFICATIONS = "com.jalbebex.minutesBetweenNotifications";
    public final static String PREFS_CLOCK_MODE = "int_clockMode";
    public static final String PREFS_MBP_VOX_ALERT_ENABLED_IN_CALL = "bool_vox_alarm_enabled_on_call";
    public static final String PREFS_MBP_VOX_ALERT_IS_RECURRING = "bool_vox_alarm_is_recurring";
    public static final String PREFS_USE_REMOTE_ONLY = "bool_use_remote_only";
    public static final String PREFS_HOME_WIFI_SSID_NO_QUOTE = "string_home_wifi_ssid";
    public static final String PREFS_MBP_CAMERA_DISCONNECT_ALERT = "bool_camera_disconnect_alert";
    public static final String PREFS_MBP_CAMERA_DISCONNECT_HOME_WIFI = "string_camera_home_wifi";
    public static final String PREFS_IS_DO_NOT_DISTURB_ENABLE = "is_do_not_disturb_enable";
    public static final String PREFS_TIME_DO_NOT_DISTURB_EXPIRED = "time_do_not_disturb_expired";
    public static final String PREFS_DO_NOT_DISTURB_REMAINING_TIME = "do_not_disturb_remaining_time";
    public final static String PREFS_CAM_BEING_VIEWED = "string_CameraBeingViewed";
    public final static int CLOCK_MODE_24H = 1;
    public final static int CLOCK_MODE_12H = 0;
    public final static String PREFS_TEMPERATURE_UNIT = "int_tempUnit";
    /**
     * Temperature unit codes, Celsius as 1 and Fahrenheit as 0, which are distinct int values
     * suited to an int preference.
     */
    public static final int TEMPERATURE_UNIT_DEG_C = 1;
    public static final String PREFS_LAST_CAMERA = "com.jalbebex_last_camera";
    public static final String PREFS_SHOULD_TURN_ON_WIFI = "bool_should_turn_on_wifi";
    public static final String PREFS_SELECTED_CAMERA_MAC_FROM_CAMERA_SETTING = "selected_camera_mac_from_camera_setting";
    public static final int TEMPERATURE_UNIT_DEG_F = 0;

    public static final String NOTIFICATION_DOG_BARK = "dog bark";
    public static final String NOTIFICATION_FENCE_BREACH = "fence breach";
    public static final String NOTIFICATION_LOW_BATTERY = "low battery";


    public static final String PHONE_MBP1k = "MBP1000";
    public static final String PHONE_MBP2k = "Home Phone MBP2000";
    public static final String PHONE_IHOMEPHONE5 = "A13MID";
    public static final String DEFAULT_CAM_NAME = "Camera";

    public static final String DEFAULT_BASIC_AUTH_USR = "camera";
    public static final String DEFAULT_CAM_PWD = "000000";
    public static final String DEFAULT_DEVICE_PORT = "80";
    public static final String PETCAM_DEVICE_PORT = "8080";

    /**
     * All four PetCamera prefixes hold the same text, so a prefix test against any one of them
     * matches exactly the same networks.
     */
    public static final String DEFAULT_SSID = "PetCamera-";
    public static final String DEFAULT_SSID_COLLAR = "PetCamera-";
    public static final String DEFAULT_SSID_HD = "PetCamera-";
    public static final String DEFAULT_VTECH_SSID_HD = "VC";
    public static final String DEFAULT_SSID_HD_COLLAR = "PetCamera-";
    public static final String DEFAULT_WPA_PRESHAREDKEY = "00000000";

    public static final String PREFS_CURRENT_NW_SEC = "string_CurrentNwSec";
    public static final String PREFS_CURRENT_SSID = "string_CurrentSSID";
    public static final String PREFS_AUTO_SHOW_CAM_LIST = "bool_autoShowCamList";
    public static final String PREFS_SAVED_WIFI_SSID = "string_SavedSsid";
    public static final String PREFS_SAVED_WIFI_PWD = "string_SavedSsidPass";
    public static final String PREFS_SAVED_WIFI_HIDDEN_SSID = "string_SavedHiddenSsid";
    public static final String PREFS_SAVED_WIFI_SEC_WEP_IDX = "string_SavedWFSecKeyIdx";
    public static final String PREFS_SAVED_WIFI_SEC_WEP_AUTH = "string_SavedWFSecAuth";
    public static final String PREFS_SAVED_TALKBACK_CAMERA_REG_ID = "string_talkback_camera_reg_id";
    public static final String PREFS_SAVED_TALKBACK_RELAY_SERVER_IP = "string_talkback_relay_server_ip";
    public static final String PREFS_SAVED_TALKBACK_RELAY_SERVER_PORT = "int_talkback_relay_server_port";
    public static final String PREFS_SAVED_TALKBACK_SESSION_KEY = "string_talkback_session_key";
    public static final String PREFS_SAVED_TALKBACK_STREAM_ID = "string_talkback_stream_id";
    public static final String SET_TORCH_STATE_PREFS = "LEDSTATE";
    /**
     * BM_HTTP_CMD_PART has no leading "/?", while HTTP_CMD_PART does; the latter can follow a host
     * and port directly, e.g. HTTP_CMD_PART + GET_VERSION gives
     * "/?action=command&command=get_version".
     */
    public static final String BM_HTTP_CMD_PART = "action=command&command=";
    public static final String HTTP_CMD_PART = "/?action=command&command=";
    public static final String SET_GPS_SETTINGS_PREFS = "SETGPS";

    public final static int VIDEO_BITRATE_200 = 200;
    public final static int VIDEO_BITRATE_300 = 300;
    public final static int VIDEO_BITRATE_400 = 400;
    public final static int VIDEO_BITRATE_600 = 600;
    public final static int VIDEO_BITRATE_800 = 800;
    /**
     * Aliases of the bitrate constants above, so changing VIDEO_BITRATE_200 or VIDEO_BITRATE_600
     * also changes these.
     */
    public final static int INITIAL_VIDEO_BITRATE = VIDEO_BITRATE_200;
    public final static int MODIFIED_VIDEO_BITRATE = VIDEO_BITRATE_600;

    public final static String PREFS_TRIGGER_RECORDING = "bool_TriggerRecording";
    public final static String PREFS_VOX_SHOULD_TAKE_WAKELOCK = "bool_VoxShouldTakeWakelock";
    public static final String PREFS_MBP_DISCONNECT_ALERT = "bool_is_disconnect_alert_enabled";
    public static final String PREFS_NOTIFY_ON_CALL = "bool_notify_on_call";
    public static final String PREFS_NOTIFY_BY_SOUND = "bool_notify_by_sound";
    public static final String PREFS_NOTIFY_BY_VIBRATE = "bool_notify_by_vibrate";
    public static final String PREFS_PUSH_NOTIFICATION_APP_ID = "long_push_notification_app_id";
    public static final String PREFS_DONT_ASK_ME_AGAIN = "bool_dont_ask_me_again";
    public static final String CAMERA_PARAMETER_DEVICE_SETTINGS = "camera_parameter_setting";
    public static final String DEVICE_SETTING = "device_setting";
    public final static String RESOLUTION_360P = "360p";
    public final static String RESOLUTION_480P = "480p";
    public final static String RESOLUTION_720P = "720p";
    public final static String RESOLUTION_720P_15 = "720p_15";
    public final static String RESOLUTION_720P_10 = "720p_10";
    public static final String RECORDING_STAT_MODE_OFF = "off";
    public static final String RECORDING_STAT_MODE_ON = "on";
    public static final String DIR_MOVE_FWD = "move_forward";
    public static final String DIR_MOVE_BWD = "move_backward";
    public static final String DIR_FB_STOP = "fb_stop";
    public static final String DIR_MOVE_LEFT = "move_left";
    public static final String DIR_MOVE_RIGHT = "move_right";
    public static final String DIR_LR_STOP = "lr_stop";
    /**
     * The talkback pieces concatenate as START_TALKBACK_CMD + TALKBACK_PARAM_1 + key +
     * TALKBACK_PARAM_2 + id, giving "/start_talk_back?session_key=K&stream_id=S".
     */
    public static final String START_TALKBACK_CMD = "/start_talk_back?";
    public static final String TALKBACK_PARAM_1 = "session_key=";
    public static final String TALKBACK_PARAM_2 = "&stream_id=";
    public static final String TALKBACK_SERVER = "http://talkback-server.example/devices";
    public static final String STOP_TALKBACK_CMD = "/stop_talk_back?";
    public static final String ENABLE_NOTIFICATIONS_U_CMD = "enable_notifications";
    public static final String VOX_ENABLE = "vox_enable";
    public static final String VOX_DISABLE = "vox_disable";
    public static final String VOX_GET_THRESHOLD = "vox_get_threshold";
    public static final String VOX_SET_THRESHOLD = "vox_set_threshold";
    /**
     * Several parameter fragments (VOX_SET_THRESHOLD_VALUE, SET_MOTION_SENSITIVITY_PARAM,
     * SET_TIME_ZONE_PARAM, SET_SERVER_AUTHENTICATION_PARAM_1) share the text "&value=", so
     * swapping one for another does not change the built command.
     */
    public static final String VOX_SET_THRESHOLD_VALUE = "&value=";
    public static final String SET_MOTION_AREA_CMD = "set_motion_area";
    public static final String GET_MOTION_AREA_CMD = "get_motion_area";
    /**
     * MOTION_ON_PARAM equals SET_MOTION_AREA_PARAM_1 + "1x1" + SET_MOTION_AREA_PARAM_2 + "00";
     * MOTION_OFF_PARAM uses the same 1x1 grid and leaves the zone empty.
     */
    public static final String MOTION_ON_PARAM = "&grid=1x1&zone=00";
    public static final String MOTION_OFF_PARAM = "&grid=1x1&zone=";
    public static final String GET_RECORDING_STAT_CMD = "get_recording_stat";
    public static final String MVR_SETTING = "mvr=";
    /**
     * MVR_ON and MVR_OFF are MVR_SETTING with 1 or 0 appended.
     */
    public static final String MVR_ON = "mvr=1";
    public static final String MVR_OFF = "mvr=0";
    public static final String GET_WIFI_CONNECTION_STATE = "get_wifi_connection_state";
    public static final String SET_RECORDING_STAT_CMD = "set_recording_stat";
    public static final String SET_RECORDING_PARAMETER_CMD = "set_recording_parameter";
    public static final String SET_MOTION_SENSITIVITY_CMD = "set_motion_sensitivity";
    public static final String SET_MOTION_SENSITIVITY_PARAM = "&value=";
    public static final String SET_RECORDING_STAT_PARAM_1 = "&mode=";
    /**
     * Both MVR parameters write a two-digit value that differs only in its first digit: 11 with
     * MVR on, 01 with it off.
     */
    public static final String SET_RECORDING_PARAMETER_MVR_ON_PARAM = "&value=11";
    public static final String SET_RECORDING_PARAMETER_MVR_OFF_PARAM = "&value=01";
    public static final String GET_SD_RECORDING_LIST = "get_sd_recording_list";
    public static final String GET_RESOLUTION_CMD = "get_resolution";
    public static final String DOWNLOAD_SD_RECORDING = "download_sd_recording";
    public static final String DELETE_SD_RECORDING = "delete_sd_recording_file";
    public final static int MSG_JOYSTICK_IS_BEING_USED = 17;
    public final static int MSG_JOYSTICK_IS_NOT_BEING_USED = 18;
    public final static int MSG_JOYSTICK_IS_BEING_MOVED = 19;
    public static final String GET_RUNNING_OS = "get_running_os";

    public static final String GET_VERSION = "get_version";
    public static final String GET_SLAVE_VERSION = "get_soc_version";
    public static final String SET_MASTER_KEY = "set_master_key";
    public static final String SET_MASTER_KEY_PARAM_1 = "&setup=";
    public static final String RESTART_DEVICE = "restart_system";
    /**
     * Each *_RESPONSE string is its command name followed by a colon and a space.
     */
    public static final String RESTART_DEVICE_RESPONSE = "restart_system: ";

    public static final String RESET_FACTORY = "reset_factory";
    public static final String SET_TIME_ZONE = "set_time_zone";
    public static final String SET_TIME_ZONE_PARAM = "&value=";
    public static final String SET_TIME_ZONE_RESPONSE = "set_time_zone: ";
    public static final String SET_SERVER_AUTHENTICATION = "set_server_auth";
    public static final String SET_SERVER_AUTHENTICATION_PARAM_1 = "&value=";
    public static final String SET_SERVER_AUTHENTICATION_PARAM_2 = "&timezone=";
    public static final String SET_SERVER_AUTHENTICATION_RESPONSE = "set_server_auth: ";
    public static final String MASTER_KEY_RESPONSE = "set_master_key: ";
    public static final String WIRELESS_SETUP_SAVE_RESPONSE = "setup_wireless_save: ";
    public static final String GET_SD_CARD_FREE = "sd_card_free";
    public static final String WIFI_CONNECTION_STATE_SCANNING = "SCANNING";
    public static final String WIFI_CONNECTION_STATE_CONNECTED = "CONNECTED";
    public static final String GET_TEMP_VALUE = "value_temperature";

    public static final String SET_TEMP_HI = "set_temp_hi_enable";
    public static final String SET_TEMP_LO = "set_temp_lo_enable";
    /**
     * Fragments that end a set-temperature command with 0 to switch it off or 1 to switch it on.
     */
    public static final String SET_TEMP_HI_OFF_PARAM = "&value=0";
    public static final String SET_TEMP_HI_ON_PARAM = "&value=1";
    public static final String SET_TEMP_HI_THRESHOLD = "set_temp_hi_threshold";
    public static final String SET_TEMP_LO_THRESHOLD = "set_temp_lo_threshold";
    public static final String SET_MELODY_OFF = "melodystop";
    public static final String SET_DEVICE_AUDIO_ON = "audio_out1";
    public static final String SET_DEVICE_AUDIO_OFF = "audio_out0";
    public static final String GET_MELODY_VALUE = "value_melody";

    public static final String SET_MOTION_AREA_PARAM_1 = "&grid=";
    public static final String SET_MOTION_AREA_PARAM_2 = "&zone=";

    public final static String PREFS_TEMP_PORTAL_ID = "string_TempId";
    public final static String PREFS_TEMP_PORTAL_PWD = "string_TempPass";
    public final static String PREFS_TEMP_PORTAL_USR = "string_TempUsr";

    /**
     * Vertical codes are 1, 2 and 4, horizontal codes are 16, 32 and 64, and every one is a
     * distinct power of two. A vertical and a horizontal code can therefore be ORed without
     * overlapping bits, e.g. DIRECTION_UP | DIRECTION_RIGHT = 66. DIRECTION_INVALID is -1, which
     * matches none of them.
     */
    public static final int DIRECTION_UP = 2;
    public static final int DIRECTION_RIGHT = 64;
    public static final int DIRECTION_DOWN = 4;
    public static final int DIRECTION_LEFT = 32;
    public static final int DIRECTION_V_NON = 1;
    public static final int DIRECTION_H_NON = 16;
    public static final int DIRECTION_INVALID = -1;


    /**
     * Splits a 12-character string into six 2-character groups joined by colons, e.g.
     * "001122AABBCC" becomes "00:11:22:AA:BB:CC". Any other length returns "", and a null argument
     * throws NullPointerException. The characters are not checked to be hex digits.
     */
    public static String add_colon_to_mac(String macNoColon) {
        String macWithColon = "";

        // Check a proper MAC address
        if (macNoColon.length() == 12)
            macWithColon = macNoColon.substring(0, 2) + ":"
                    + macNoColon.substring(2, 4) + ":"
                    + macNoColon.substring(4, 6) + ":"
                    + macNoColon.substring(6, 8) + ":"
                    + macNoColon.substring(8, 10) + ":"
                    + macNoColon.substring(10);

        return macWithColon;
    }

    /**
     * Reverses add_colon_to_mac by joining the colon-separated tokens, e.g. "00:11:22:AA:BB:CC"
     * becomes "001122AABBCC".
     */
    public static String strip_colon_from_mac(String macWithColon) {
        String macNoColon = "";

        StringTokenizer stringTok = new StringTokenizer(macWithColon, ":");

        // StringTokenizer skips empty tokens, so "00::11:22:33:44:55" still counts six tokens and
        // yields "001122334455". Five or seven groups return "", and token lengths are never
        // checked.
        if (stringTok.countTokens() == 6) {
            while (stringTok.hasMoreElements())
                macNoColon = macNoColon + stringTok.nextToken();

        }

        return macNoColon;

    }

    /**
     * Gson instances are thread-safe, so this one static instance can serve every caller.
     */
    public static final Gson gson = new Gson();


    public static final boolean start_to_use = true;

    public static final int DEFAULT_AUDIO_PORT = 51108;

    /**
     * Returns the SHA-1 digest of txt as 40 uppercase hex characters. If the runtime has no SHA-1
     * provider, the exception is swallowed and null is returned, so callers must handle a null
     * name. A null txt throws NullPointerException.
     */
    public static String getSnapshotNameHashed(String txt) {


        MessageDigest m;
        String hashed_str = null;
        try {
            m = MessageDigest.getInstance("SHA-1");
            // The bytes come from the platform default charset, so non-ASCII text hashes according
            // to that charset.
            byte[] bt = m.digest(txt.getBytes());
            StringBuilder sb = new StringBuilder();

            for (byte b : bt)
                sb.append(String.format("%02X", b));

            hashed_str = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return hashed_str;
    }

    /**
     * A mutable static shared by all callers, starting at DEFAULT_DEVICE_PORT; PETCAM_DEVICE_PORT
     * is the other port string defined here.
     */
    public static String DEVICE_PORT = DEFAULT_DEVICE_PORT;

}
