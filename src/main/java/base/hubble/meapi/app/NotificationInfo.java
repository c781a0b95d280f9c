/*
 * Plain data holder for one app notification registration: ids, notification type, registration
 * id, device code, timestamps and a nested array of per-device settings. Only the name has a
 * setter, so every other value must be filled in without these methods.
 */
package base.hubble.meapi.app;

import java.util.Date;

public class NotificationInfo {
	private int id;
	private String name;
	private String notification_type;
	private String registration_id;
	private int user_id;

	public int getId() {
		return id;
	}

	public String getNotificationType() {
		return notification_type;
	}

	public String getRegistrationID() {
		return registration_id;
	}

	public int getUser_id() {
		return user_id;
	}

	private String device_code;
	private Date created_at;
	private Date updated_at;

	/**
	 * The getter returns this array itself and not a copy, so a caller's edits change this record;
	 * it is null until filled.
	 */
	private NotificationSettings[] device_app_notification_settings;

	public String getDeviceCode() {
		return device_code;
	}

	public Date getCreatedAt() {
		return created_at;
	}

	public Date getUpdatedAt() {
		return updated_at;
	}

	public NotificationSettings[] getDeviceAppNotificationSettings() {
		return device_app_notification_settings;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
