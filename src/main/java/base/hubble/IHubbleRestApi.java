/*
 * Declares the Hubble HTTP endpoints as a Retrofit interface, which Api turns into a working
 * client against its configured base URL. Methods that return a value or a raw Response block the
 * calling thread until the reply arrives. Void methods whose last parameter is a Callback return
 * at once and deliver the result to that callback. Most calls authenticate with the user's key as
 * the api_key query parameter, and many wrap their payload in Models.ApiResponse.
 */
package base.hubble;

import base.hubble.devices.SerializableDeviceProfile;
import base.hubble.subscriptions.FreeTrial;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IHubbleRestApi {

    // ************ Device calls ************

    @GET("/v1/devices/own")
    Models.ApiResponse<List<SerializableDeviceProfile>> getDeviceProfiles(@Query("api_key") String apiKey);

    /**
     * This call goes to the root of the configured endpoint. With encodeValue false, the command,
     * value and setup strings are put into the URL exactly as given, so the caller must escape
     * reserved characters such as spaces or ampersands; action is still encoded.
     */
    @GET("/")
    Response sendCommand(
            @Query("action") String action,
            @Query(value = "command", encodeValue = false) String command,
            @Query(value = "value", encodeValue = false) String value,
            @Query(value = "setup", encodeValue = false) String setup);

    /**
     * This overloads the root sendCommand by parameter list. It posts a ServerDeviceCommand JSON
     * body to one device, named by its registration id in the path.
     */
    @POST("/v1/devices/{registration_id}/send_command")
    Models.ApiResponse<Models.CommandResponse<Models.DeviceCommandResponse>> sendCommand(
            @Path("registration_id") String path,
            @Query("api_key") String apiKey,
            @Body ServerDeviceCommand sendCommand);


    @POST("/v1/setup")
    Response sendSetupCommand();

    /**
     * This call is asynchronous: it returns immediately and reports success or failure through the
     * callback.
     */
    @GET("/v1/devices/{registration_id}/capability")
    void getDeviceCapabilities(@Path("registration_id") String path, @Query("api_key") String apiKey,
                               Callback<Models.ApiResponse<Models.CapabilityList>> callback);

    @GET("/v1/devices/subscriptions")
    Models.ApiResponse<Models.DeviceSubscriptionData> getDeviceSubscriptions(@Query("api_key") String apiKey);

    /**
     * All selected devices travel as one array argument under the devices_registration_id query
     * name.
     */
    @POST("/v1/devices/subscriptions/apply")
    Response applySubscription(@Query("api_key") String apiKey, @Query("plan_id") String planId, @Query("devices_registration_id") String[] devicesRegistrationId);

    /**
     * It shares its path with getFreeTrialInfo; POST starts the trial while GET reads its state.
     * The key parameter is named s but still goes out as api_key.
     */
    @POST("/v1/devices/{registration_id}/free_trial")
    Response applyFreeTrial(@Query("api_key") String s, @Path("registration_id") String path);

    @GET("/v1/devices/{registration_id}/free_trial")
    Models.ApiResponse<FreeTrial> getFreeTrialInfo(@Query("api_key") String s, @Path("registration_id") String path);


    // ************ TimeLine Events calls *************

    @GET("/v2/devices/events")
    void getTimelineEvents(
            @Query("api_key") String apiKey,
            @Query("before_start_time") String startTime,
            @Query("event_code") String eventCode,
            @Query("alerts") String eventTypes,
            @Query("page") int page,
            @Query("size") int size,
            Callback<Models.ApiResponse<Models.TimelineEventList>> callback);

    /**
     * This is the per-device form of getTimelineEvents, with the registration id in the path. page
     * and size select the slice of results, and the filters are the same query parameters.
     */
    @GET("/v2/devices/{registration_id}/events")
    void getTimelineEventsForDevice(
            @Path("registration_id") String path,
            @Query("api_key") String apiKey,
            @Query("before_start_time") String startTime,
            @Query("event_code") String eventCode,
            @Query("alerts") String eventTypes,
            @Query("page") int page,
            @Query("size") int size,
            Callback<Models.ApiResponse<Models.TimelineEventList>> callback);

    /**
     * This is the blocking twin of the callback version above, differing only in the missing
     * Callback. It returns the page directly on the calling thread.
     */
    @GET("/v2/devices/{registration_id}/events")
    Models.ApiResponse<Models.TimelineEventList> getTimelineEventsForDevice(
            @Path("registration_id") String regId,
            @Query("api_key") String apiKey,
            @Query("before_start_time") String startTime,
            @Query("event_code") String eventCode,
            @Query("alerts") String eventTypes,
            @Query("page") int page,
            @Query("size") int size);

    /**
     * Every id to delete is carried in the single event_ids query value.
     */
    @DELETE("/v1/devices/{registration_id}/events")
    Response deleteTimelineEvents(
            @Path("registration_id") String path,
            @Query("api_key") String apiKey,
            @Query("event_ids") String eventIds);


    // ************ AppData calls ***********

    @POST("/v1/users/register")
    Models.ApiResponse<Models.UserRegistration> registerUser(@Body Models.RegisterUser registerUser);

    /**
     * The login and password are sent as a JSON body. The reply's authentication_token is exposed
     * by AuthenticationToken.getApiKey.
     */
    @POST("/v1/users/authentication_token")
    Models.ApiResponse<Models.AuthenticationToken> getAuthenticationToken(@Body Models.GetAuthenticationToken authToken);

    @POST("/v1/apps/register")
    Models.ApiResponse<Models.Registration> registerApp(
            @Query("api_key") String apiKey,
            @Query("name") String name,
            @Query("device_code") String deviceCode,
            @Query("software_version") String softwareVersion);

    /**
     * The app id goes into the path as an int. The notification registration id and the app-wide
     * id travel as query parameters.
     */
    @POST("/v1/apps/{id}/register_notifications")
    Response registerNotifications(
            @Query("api_key") String apiKey,
            @Path("id") int id,
            @Query("notification_type") String regType,
            @Query("registration_id") String regId,
            @Query("app_unique_id") String appWideId);

    @GET("/v1/apps")
    void getApps(@Query("api_key") String apiKey, Callback<Models.ApiResponse<Models.NotificationInfo>> callback);

    /**
     * This call returns the user's subscriptions wrapped in the same envelope as other calls, with
     * SubscriptionWrapper as the payload.
     */
    @GET("/v1/users/subscriptions")
    Models.ApiResponse<SubscriptionWrapper> getUserSubscriptions(@Query("api_key") String apiKey);
}
