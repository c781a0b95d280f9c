/*
 * Collects the body for a notification-settings update: the API key plus a list of per-device
 * alert entries, each added through addSetting. The object is later turned into JSON by gson.
 */
package base.hubble.meapi.app;

import java.util.ArrayList;

public class NotificationSettingRequestData {
	private String api_key;
	private ArrayList settings;
	
	public NotificationSettingRequestData(String api_key) {
		this.api_key = api_key;
		settings = new ArrayList<NotificationSettingRequestData._NotificationSetting>();
	}
	
	/**
	 * Each call appends a new entry, so a repeated device and alert pair is added a second time
	 * rather than replacing the first.
	 */
	public void addSetting(int deviceID, int alert, boolean isEnable) {
		_NotificationSetting setting = new _NotificationSetting(deviceID, alert, isEnable);
		settings.add(setting);
	}
	
	class _NotificationSetting {
		private int device_id;
		private int alert;
		private boolean is_enable;
		
		public _NotificationSetting(int deviceID, int alert, boolean isEnable)
		{
			this.device_id = deviceID;
			this.alert = alert;
			this.is_enable = isEnable;
		}
	}
}
