/*
 * Connects the app to the Hubble REST service and to local ActiveAndroid tables of device profiles
 * and saved notification texts. init must run before getInstance. The constructor builds a
 * Retrofit adapter whose base URL is read once from the MBP_SETTINGS preferences. Device lists
 * come either straight from the local table or from a server refresh that writes through to that
 * table and then reads it back.
 */
package base.hubble;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import base.hubble.database.DeviceProfile;
import base.hubble.database.Notification;
import base.hubble.devices.SerializableDeviceProfile;
import base.hubble.meapi.PublicDefines;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import retrofit.RestAdapter;

public class Api {

    private static final String TAG = "base.hubble.Api";

    private Context mContext;
    private SharedPreferences mSharedPrefs;
    private RestAdapter mRestAdapter;
    private IHubbleRestApi mHubbleRestService;

    private static Api mInstance;

    public static void init(Context context) {
        mInstance = new Api(context);
    }

    /**
     * Without a prior init this only logs an error and returns null, so the failure shows up later
     * where the result is used.
     */
    public static Api getInstance() {
        if (mInstance == null)
            Log.e(TAG, "Must create instance of " + TAG + " in Application before calling");
        return mInstance;
    }

    public Api(Context context) {
        mContext = context;
        // A later change to string_ServerUrl has no effect on this instance; only a new init picks
        // it up.
        mSharedPrefs = context.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        mRestAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint(mSharedPrefs.getString("string_ServerUrl", PublicDefines.SERVER_URL))
                .build();
        mHubbleRestService = mRestAdapter.create(IHubbleRestApi.class);
    }

    public IHubbleRestApi getService() {
        return mHubbleRestService;
    }

    /**
     * With fromCache true, apiKey is unused and no request is made; otherwise the blocking server
     * refresh runs on the calling thread.
     */
    public List<DeviceProfile> getDeviceProfiles(String apiKey, boolean fromCache) {
        List<DeviceProfile> deviceProfiles;
        if (fromCache) {
            deviceProfiles = new Select()
                    .from(DeviceProfile.class)
                    .execute();
        } else {
            deviceProfiles = updateDevicesFromServer(apiKey);
        }
        return deviceProfiles;
    }

    public void deleteDatabase() {
        deleteAllDevices();
        deleteAllNotifications();
    }

    public void deleteAllDevices() {
        new Delete().from(DeviceProfile.class).execute();
    }

    /**
     * Old rows are replaced only when the server sends a non-empty list. A null response, null
     * data or an empty list keeps them, and the table is still returned. A network failure leaves
     * the synchronous Retrofit call as an exception before anything is deleted.
     */
    private List<DeviceProfile> updateDevicesFromServer(String apiKey) {
        Models.ApiResponse<List<SerializableDeviceProfile>> apiResponse = mHubbleRestService.getDeviceProfiles(apiKey);
        if (apiResponse != null && apiResponse.getData() != null) {
            List<SerializableDeviceProfile> serializableProfiles = apiResponse.getData();
            if (serializableProfiles != null && !serializableProfiles.isEmpty()) {
                deleteAllDevices();
                for (SerializableDeviceProfile serializedProfile : serializableProfiles) {
                    DeviceProfile profile = new DeviceProfile(serializedProfile);
                    profile.save();
                }
            }
        }
        return new Select().from(DeviceProfile.class).execute();
    }

    /**
     * Nothing is saved when the device name is null. Device Kitchen with message Motion detected
     * is stored as <b>Kitchen</b> - Motion detected, so whatever displays getAllNotifications must
     * render or strip the tags.
     */
    public void saveNotification(HubbleNotification hubbleNotification, String eventTypeMessage) {
        String eventTitle = hubbleNotification.getDeviceName();
        if (eventTitle != null) {
            String eventMessage = "<b>" + eventTitle + "</b> - " + eventTypeMessage;
            new Notification(eventMessage).save();
        }
    }

    public void deleteAllNotifications() {
        new Delete().from(Notification.class).execute();
        // This also cancels every status-bar notification this app posted, so the stored list and
        // the visible notifications are cleared together.
        NotificationManager n = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        n.cancelAll();
        Log.d(TAG, "DeleteAllNotifications");
    }

    public List<String> getAllNotifications() {
        List<String> notificationEvents = new ArrayList<String>();
        List<Notification> notifications = new Select()
                .from(Notification.class)
                .execute();
        for (Notification notification : notifications) {
            notificationEvents.add(notification.getEventMessage());
        }
        return notificationEvents;
    }
}
