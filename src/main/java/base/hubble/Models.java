/*
 * Plain data classes that Retrofit's JSON converter fills from, or serializes into, the bodies
 * used by IHubbleRestApi. Fields without @SerializedName must be named exactly like their JSON
 * keys, which is why several use snake_case. Annotated fields let the Java name differ, as with
 * authentication_token mapped to apiKey. The classes expose getters and no setters, so instances
 * are normally read after parsing. ApiResponse is the shared envelope whose data field holds each
 * call's typed payload.
 */
package base.hubble;

import base.hubble.subscriptions.DeviceSubscription;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Models {

    /**
     * This is the envelope around typed replies. status and message describe the outcome, and data
     * is the payload, which is null when the server sends none; Api checks that before use.
     * more_info keeps its JSON spelling because it has no annotation.
     */
    public class ApiResponse<T> implements Serializable {
        String status;
        String message;
        T data;
        String more_info;

        public String getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public T getData() {
            return data;
        }

        public String getMoreInfo() {
            return more_info;
        }
    }

    /**
     * This is the payload of getDeviceSubscriptions: the devices array mapped to
     * DeviceSubscription objects.
     */
    public class DeviceSubscriptionData {
        @SerializedName("devices")
        List<DeviceSubscription> devices;

        public List<DeviceSubscription> getDevices() {
            return devices;
        }
    }

    /**
     * This is the request body for getAuthenticationToken, serialized under the login and password
     * keys.
     */
    public class GetAuthenticationToken {
        @SerializedName("login")
        String login;

        @SerializedName("password")
        String password;

        public String getLogin() {
            return login;
        }

        public String getPassword() {
            return password;
        }
    }

    /**
     * Only the token is read from the reply, and its JSON name differs from the field name.
     */
    public class AuthenticationToken {

        @SerializedName("authentication_token")
        String apiKey;

        public String getApiKey() {
            return apiKey;
        }

    }

    /**
     * This is the request body for registerUser. Both password fields are sent, the second under
     * the password_confirmation key.
     */
    public class RegisterUser {
        @SerializedName("name")
        String name;

        @SerializedName("email")
        String email;

        @SerializedName("password")
        String password;

        @SerializedName("password_confirmation")
        String passwordConfirmation;

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public String getPasswordConfirmation() {
            return passwordConfirmation;
        }
    }

    /**
     * This is the reply to registerUser. It carries the new account's id, and its authentication
     * token is exposed as getApiKey.
     */
    public class UserRegistration {
        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        @SerializedName("email")
        String email;

        @SerializedName("authentication_token")
        String apiKey;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getApiKey() {
            return apiKey;
        }
    }

    /**
     * This wraps the device_response object returned by the POST form of sendCommand.
     */
    public class CommandResponse<T> {
        @SerializedName("device_response")
        DeviceCommandResponse deviceCommandResponse;

        public DeviceCommandResponse getDeviceResponse() {
            return deviceCommandResponse;
        }
    }

    /**
     * Missing numeric keys leave device_id and device_response_code at 0, since Gson keeps
     * primitive defaults for absent fields.
     */
    public class DeviceCommandResponse {

        @SerializedName("device_id")
        int deviceId;

        @SerializedName("registration_id")
        String registrationId;

        @SerializedName("command")
        String command;

        @SerializedName("body")
        String body;

        @SerializedName("device_response_code")
        int deviceResponseCode;

        public int getDeviceId() {
            return deviceId;
        }

        public String getRegistrationId() {
            return registrationId;
        }

        public String getCommand() {
            return command;
        }

        public String getBody() {
            return body;
        }

        public int getDeviceResponseCode() {
            return deviceResponseCode;
        }
    }

    /**
     * This is the reply to registerApp. created_at and updated_at stay raw strings here, unlike
     * NotificationInfo, which holds them as Date.
     */
    public class Registration implements Serializable {

        @SerializedName("id")
        int id;

        @SerializedName("name")
        String name;

        @SerializedName("registration_id")
        String registrationId;

        @SerializedName("device_code")
        String deviceCode;

        @SerializedName("software_version")
        String softwareVersion;

        @SerializedName("notification_type")
        String notificationType;

        @SerializedName("user_id")
        int userId;

        @SerializedName("sns_endpoint")
        String snsEndpoint;

        @SerializedName("created_at")
        String createdAt;

        @SerializedName("updated_at")
        String updatedAt;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public String getNotificationType() {
            return notificationType;
        }

        public String getRegistrationId() {
            return registrationId;
        }

        public String getSnsEndpoint() {
            return snsEndpoint;
        }

        public int getUserId() {
            return userId;
        }

        public String getDeviceCode() {
            return deviceCode;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }
    }

    /**
     * This is one entry of a device's capability list. All four fields are kept as strings, so
     * numeric or boolean settings must be converted by whoever reads them.
     */
    public class Capability implements Serializable {
        String param;
        String type;
        String control;
        String value;

        public String getParam() {
            return param;
        }

        public String getType() {
            return type;
        }

        public String getControl() {
            return control;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * This is the payload of getDeviceCapabilities: an id, a firmware prefix and the capability
     * array.
     */
    public class CapabilityList implements Serializable {
        String id;

        String firmware_prefix;
        List<Capability> capability;

        public String getId() {
            return id;
        }

        public String getFirmwarePrefix() {
            return firmware_prefix;
        }

        public List<Capability> getCapability() {
            return capability;
        }
    }


    /**
     * This is the payload type of getApps. created_at and updated_at are Date fields, so the
     * converter must parse the server's timestamp text. device_app_notification_settings lists the
     * per-alert switches.
     */
    public class NotificationInfo implements Serializable {

        int id;

        String name;

        String registration_id;

        String device_code;

        int user_id;

        String notification_type;

        Date created_at;

        Date updated_at;

        List<NotificationSettings> device_app_notification_settings;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNotificationType() {
            return notification_type;
        }

        public String getRegistrationId() {
            return registration_id;
        }

        public int getUserId() {
            return user_id;
        }

        public String getDeviceCode() {
            return device_code;
        }

        public Date getCreatedAt() {
            return created_at;
        }

        public Date getUpdatedAt() {
            return updated_at;
        }

        public List<NotificationSettings> getDeviceAppNotificationSettings() {
            return device_app_notification_settings;
        }

    }

    /**
     * This is one alert switch of an app, mapped field by field from snake_case keys. The enabled
     * flag is read through isIsEnabled.
     */
    public class NotificationSettings implements Serializable {

        int id;
        int app_id;
        int device_id;
        int alert;
        boolean is_enabled;
        String created_at;
        String updated_at;

        public int getAlert() {
            return alert;
        }

        public int getAppId() {
            return app_id;
        }

        public String getCreatedAt() {
            return created_at;
        }

        public int getDeviceId() {
            return device_id;
        }

        public int getId() {
            return id;
        }

        public boolean isIsEnabled() {
            return is_enabled;
        }

        public String getUpdatedAt() {
            return updated_at;
        }
    }

    /**
     * This is one page of timeline events together with the server's totals, which let a caller
     * tell whether more pages exist.
     */
    public class TimelineEventList implements Serializable {
        int total_events;
        int total_pages;
        List<TimelineEvent> events;

        public int getTotalEvents() {
            return total_events;
        }

        public int getTotalPages() {
            return total_pages;
        }

        public List<TimelineEvent> getEvents() {
            return events;
        }
    }

    /**
     * Identity is the server id alone. Two instances with the same id are equal and hash alike
     * even when their other fields differ, so a HashSet or List.contains treats a re-fetched event
     * as a duplicate.
     */
    public class TimelineEvent implements Serializable {
        int id;
        int alert;
        Date time_stamp;
        String value;
        String alert_name;
        List<GeneralData> data;
        String device_registration_id;

        @Override
        public boolean equals(Object o) {
            return (o instanceof TimelineEvent
                    && ((TimelineEvent) o).id == this.id);
        }

        @Override
        public int hashCode() {
            return id;
        }

        public int getId() {
            return id;
        }

        public int getAlert() {
            return alert;
        }

        public String getValue() {
            return value;
        }

        public String getAlertName() {
            // A missing alert_name comes back as an empty string, so this getter never returns
            // null.
            return alert_name == null ? "" : alert_name;
        }

        public Date getTimestamp() {
            return time_stamp;
        }

        public List<GeneralData> getData() {
            return data;
        }

        public String getDeviceRegistrationId() {
            return device_registration_id;
        }
    }

    /**
     * This is an attachment of a timeline event: a title plus image and file references, kept as
     * the strings the server sends.
     */
    public class GeneralData implements Serializable {
        String title;
        String image;
        String file;

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }

        public String getFile() {
            return file;
        }
    }

}
