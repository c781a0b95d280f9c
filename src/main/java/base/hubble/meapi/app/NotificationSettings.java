/*
 * Read-only record of one alert setting for a device within an app: the alert, device and app ids,
 * the enabled flag, its own id, and timestamps kept as raw strings.
 */
package base.hubble.meapi.app;

public class NotificationSettings {
	private int alert;
	private int app_id;
	private String created_at;
	private int device_id;
	private int id;
	private boolean is_enabled;
	private String updated_at;

	public int getAlert() {
		return alert;
	}

	public int getApp_id() {
		return app_id;
	}

	public String getCreated_at() {
		return created_at;
	}

	public int getDevice_id() {
		return device_id;
	}

	public int getId() {
		return id;
	}

	public boolean isIs_enabled() {
		return is_enabled;
	}

	public String getUpdated_at() {
		return updated_at;
	}
}
