/*
 * Holds a camera's full record: identity, plan and mode, firmware details, usage and count figures
 * named upnp, stun and relay, timestamps, host network, and nested recovery, accessibility,
 * settings, enforcement and location data. Setters exist only for the name, reset date,
 * registration id, firmware status and time, local ip, host ssid and router, and registration
 * time. The name setter refuses null or empty input, while the other setters store whatever they
 * are given.
 */
package base.hubble.meapi.device;

import base.hubble.devices.DeviceLocation;
import base.hubble.devices.DeviceSetting;

import java.util.Date;

public class CameraInfo {
	private int id;
	private String registration_id;
	private String name;
	private boolean is_available;
	private String plan_id;
	private String mode;
	private String firmware_version;
	private String time_zone;
	private String snaps_url;
	private int device_model_id;
	/**
	 * Date fields stay null until they are filled, so callers must check before formatting or
	 * comparing them.
	 */
	private Date plan_changed_at;
	private Date last_accessed_date;
	private boolean deactivate;
	private Date target_deactivate_date;

	/**
	 * Like the other int fields, these read 0 when never filled, so a zero cannot be told apart
	 * from a missing value.
	 */
	private int upnp_usage;

	private int stun_usage;
	private int relay_usage;
	private int upnp_count;
	private int stun_count;
	private int relay_count;
	private boolean high_relay_usage;
	private Date relay_usage_reset_date;
	private int latest_relay_usage;
	private Date created_at;
	private Date updated_at;
	private int user_id;
	private int firmware_status;
        private String local_ip;
	private Date firmware_time;
	private String host_ssid;
	private String host_router;
	/**
	 * reset_date and registration_at are kept as Strings, unlike the Date timestamps above, so
	 * callers must parse them themselves.
	 */
	private String reset_date;
	private String registration_at;
        private String mcc;

	/**
	 * The getters return these nested arrays and objects by reference, and they are null when
	 * absent.
	 */
	private DeviceRecovery[] device_recoveries;
	private DeviceAccessibility device_accessibility;
	private DeviceSetting[] device_settings;
	private DeviceEnforcements device_enforcements;
	private DeviceLocation device_location;

	@Deprecated
	public DeviceLocation getDevice_location() {
		return device_location;
	}

	@Deprecated
	public DeviceEnforcements getDeviceEnforcements() {
		return device_enforcements;
	}

	@Deprecated
	public DeviceAccessibility getDevice_accessibility() {
		return device_accessibility;
	}

	@Deprecated
	public DeviceRecovery[] getDevice_recoveries() {
		return device_recoveries;
	}

	/**
	 * Returns the stored array itself, so editing its elements changes this record.
	 */
	public DeviceSetting[] getDeviceSettings() {
		return device_settings;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
	
	public String getReset_date() {
		return reset_date;
	}

	public void setReset_date(String reset_date) {
		this.reset_date = reset_date;
	}

	public boolean isIs_available() {
		return is_available;
	}

	public String getTime_zone() {
		return time_zone;
	}

	public String getSnaps_url() {
		return snaps_url;
	}

	public int getDevice_model_id() {
		return device_model_id;
	}

	public String getMode() {
		return mode;
	}

	public String getFirmware_version() {
		return firmware_version;
	}

	public String getPlan_id() {
		return plan_id;
	}

	/**
	 * Keeps an existing name when the input is null or empty: setName("") changes nothing, while
	 * setName(" ") is stored, because isEmpty only tests for length zero.
	 */
	public void setName(String cameraName) {
		if (cameraName == null || cameraName.isEmpty()) {
			return;
		}
		name = cameraName;
	}

	public Date getPlan_changed_at() {
		return plan_changed_at;
	}

	public Date getLast_accessed_date() {
		return last_accessed_date;
	}

	public boolean isDeactivate() {
		return deactivate;
	}

	public Date getTarget_deactivate_date() {
		return target_deactivate_date;
	}

	public int getUpnp_usage() {
		return upnp_usage;
	}

	public int getStun_usage() {
		return stun_usage;
	}

	public int getRelay_usage() {
		return relay_usage;
	}

	public int getUpnp_count() {
		return upnp_count;
	}

	public int getStun_count() {
		return stun_count;
	}

	public int getRelay_count() {
		return relay_count;
	}

	public boolean isHigh_relay_usage() {
		return high_relay_usage;
	}

	public Date getRelay_usage_reset_date() {
		return relay_usage_reset_date;
	}

	public int getLatest_relay_usage() {
		return latest_relay_usage;
	}

	public Date getCreated_at() {
		return created_at;
	}

	public Date getUpdated_at() {
		return updated_at;
	}

	public int getUser_id() {
		return user_id;
	}
	

	public String getRegistration_id() {
		return registration_id;
	}

	/**
	 * Unlike setName, no checks are made, so a null value replaces the stored id.
	 */
	public void setRegistration_id(String registration_id) {
		this.registration_id = registration_id;
	}

        /**
	 * @return the firmware_status
	 */
	
	public int getFirmware_status() {
		// Reads 0 when never set.
		return firmware_status;
	}

	/**
	 * @param firmware_status the firmware_status to set
	 */
	public void setFirmware_status(int firmware_status) {
		this.firmware_status = firmware_status;
	}

	
	public String getLocal_ip() {
		return local_ip;
	}

	public void setLocal_ip(String local_ip) {
		this.local_ip = local_ip;
	}

	/**
	 * @return the firmware_time
	 */
	public Date getFirmware_time() {
		return firmware_time;
	}

	/**
	 * @param firmware_time the firmware_time to set
	 */
	public void setFirmware_time(Date firmware_time) {
		this.firmware_time = firmware_time;
	}

	public String getHost_ssid() {
		return host_ssid;
	}

	public void setHost_ssid(String host_ssid) {
		this.host_ssid = host_ssid;
	}

	public String getHost_router() {
		return host_router;
	}

	public void setHost_router(String host_router) {
		this.host_router = host_router;
	}

	public String getRegistration_at() {
		return registration_at;
	}

	public void setRegistration_at(String registration_at) {
		this.registration_at = registration_at;
	}

    public String getMcc(){
		return mcc;
	}
}
