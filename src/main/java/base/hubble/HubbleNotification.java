/*
 * Turns the extras of an incoming Intent into typed fields describing a camera alert or a
 * subscription message. Every value is read once in the constructor through a lookup that yields
 * null, rather than throwing, for a null Intent, missing extras or a missing key. The raw strings
 * are then parsed: the alert type into an int, the time with a fixed pattern, and an event code
 * cut out of the ftp url. Callers should check isValid before relying on the device fields, since
 * any of them may be null.
 */
package base.hubble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HubbleNotification {

    private static final String TAG = "base.hubble.HubbleNotification";

    public static final String DEV_MAC = "mac";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String CAM_NAME = "cameraname";
    public static final String MESSAGE = "message";
    public static final String FTP_URL = "ftp_url";
    public static final String SERVER_URL = "url";
    public static final String ALERT_TYPE = "alert";
    public static final String ALERT_TIME = "time";
    public static final String ALERT_VAL = "val";
    public static final String MESSAGE_TYPE = "hubble_message_type";
    public static final String SUBSCRIPTION_NAME = "subscription_name";
    public static final String FREE_TRIAL_EXPIRY_IN_X_DAYS = "free_trial_expires_in_x_days";

    /**
     * These are numeric alert codes compared against the parsed alert extra. An absent or
     * non-numeric value parses to 0, which matches ALERT_TYPE_INFO.
     */
    public static final int ALERT_TYPE_INFO = 0;
    public static final int ALERT_TYPE_SOUND = 1;
    public static final int ALERT_TYPE_TEMP_HI = 2;
    public static final int ALERT_TYPE_TEMP_LO = 3;
    public static final int ALERT_TYPE_MOTION_ON = 4;
    public static final int ALERT_TYPE_DELETE_CAM = 8;
    public static final int ALERT_TYPE_DOG_BARKED = 14;
    public static final int ALERT_TYPE_FENCE_BREACH = 15;
    public static final int ALERT_TYPE_LOW_BATTERY = 16;
    public static final int ALERT_TYPE_NOTIF_FIRMWARE_UPDATE = 20;
    public static final int ALERT_TYPE_NOTIF_LOCATION = 25;

    public static final int ALERT_TYPE_SERVER_INFO = 999999;

    private Intent mIntent;
    private Context mContext;

    /**
     * Field initializers run before the constructor body, so this formatter already exists when
     * parseEventTime is called. The trailing Z expects a numeric zone offset such as +0000.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    private String deviceRegistrationId;
    private String deviceName;
    private String message;
    private String ftpUrl;
    private String serverUrl;
    private int eventType;
    private DateTime alertTime;
    private String eventCode;
    private String val;

    private String messageType;
    private String subscriptionName;
    private String registrationId;
    private String freeTrialExpiresInXDays;

    public HubbleNotification(Context context, Intent intent) {
        mIntent = intent;
        mContext = context;

        deviceRegistrationId = safeGetString(DEV_MAC);
        deviceName = safeGetString(CAM_NAME);
        message = safeGetString(MESSAGE);
        ftpUrl = safeGetString(FTP_URL);
        serverUrl = safeGetString(SERVER_URL);
        eventType = parseEventType(safeGetString(ALERT_TYPE));
        alertTime = parseEventTime(safeGetString(ALERT_TIME));
        // This call must stay after ftpUrl is assigned, because getEventCodeFromUrl reads that
        // field instead of taking a parameter.
        eventCode = getEventCodeFromUrl();
        val = safeGetString(ALERT_VAL);

        messageType = safeGetString(MESSAGE_TYPE);
        subscriptionName = safeGetString(SUBSCRIPTION_NAME);
        registrationId = safeGetString(REGISTRATION_ID);
        freeTrialExpiresInXDays = safeGetString(FREE_TRIAL_EXPIRY_IN_X_DAYS);
    }

    public String getDeviceRegistrationId() {
        return deviceRegistrationId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMessage() {
        return message;
    }

    public String getFtpUrl() {
        return ftpUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public int getEventType() {
        return eventType;
    }

    public DateTime getAlertTime() {
        return alertTime;
    }

    public String getEventCode() {
        return eventCode;
    }

    // Subscription related getters
    public String getMessageType() {
        return messageType;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getFreeTrialExpiresInXDays() {
        return freeTrialExpiresInXDays;
    }

    public String getNotifValue() {
        return val;
    }

    public void setNotifValue(String notifVal) {

    }

    /**
     * Any exception while reading the extras is swallowed and reported as null, exactly like a
     * missing key, so no constructor step can fail here.
     */
    private String safeGetString(String key) {
        String ret = null;
        try {
            if (mIntent != null) {
                Bundle extras = mIntent.getExtras();
                if (extras != null && extras.containsKey(key)) {
                    ret = extras.getString(key);
                }
            }
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * A subscription notification counts as valid without any device fields; any other kind needs
     * both the mac and the camera name extras.
     */
    public boolean isValid() {
        return isSubscriptionNotification() || (deviceRegistrationId != null && deviceName != null);
    }

    public boolean isSubscriptionNotification() {
        return subscriptionName != null;
    }

    /**
     * A missing or malformed time, including a null string, is replaced by the moment of parsing,
     * so getAlertTime never returns null.
     */
    private DateTime parseEventTime(String eventTimeString) {
        DateTime tempDateTime = DateTime.now();
        try {
            tempDateTime = format.parseDateTime(eventTimeString);
        } catch (Exception ignored) {
            // falls back to the current time
        }
        return tempDateTime;
    }

    private int parseEventType(String eventTypeString) {
        int tempInt = 0;
        try {
            tempInt = Integer.parseInt(eventTypeString);
        } catch (Exception ignored) {
            // falls back to ALERT_TYPE_INFO
        }
        return tempInt;
    }

    // The event code is the 33 characters preceding ".jpg" in the ftp url
    private String getEventCodeFromUrl() {
        String tempEventCode = "";

        if (ftpUrl != null && !ftpUrl.isEmpty() && !ftpUrl.equalsIgnoreCase("N/A")) {
            int endIdx = ftpUrl.indexOf(".jpg");
            int startIdx = endIdx - 33;
            try {
                tempEventCode = ftpUrl.substring(startIdx, endIdx);
            } catch (Exception ignored) {
            }
        }
        return tempEventCode;
    }
}
