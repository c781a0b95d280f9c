/*
 * Carries one device record as mapped from JSON by Gson. It holds identity and naming,
 * availability, firmware, plan and deactivation state, usage figures for the upnp, stun and relay
 * paths, and date fields kept as plain strings. It also holds the owner id and host network, plus
 * nested location, settings list, free-trial and enforcement objects. The long constructor
 * supplies every field, while the short one sets only name, location and settings and lets the
 * field initializers cover the rest. Because the class implements Serializable, Java serialization
 * of a profile also needs each non-null nested object and the settings list to be serializable.
 */
package base.hubble.devices;

import base.hubble.meapi.device.DeviceEnforcements;
import base.hubble.subscriptions.FreeTrial;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SerializableDeviceProfile implements Serializable {
	/**
	 * Defaults to -1, which is the id a profile made by the three-argument constructor reports.
	 */
	@SerializedName("id")
	int id = -1;

	@SerializedName("name")
	String name = "";

	/**
	 * The underscore name is kept on both the field and its getter getReset_date, unlike the
	 * camelCase fields around it.
	 */
	@SerializedName("reset_date")
	String reset_date ="";
	
	@SerializedName("registration_id")
	String registrationId = "00000000000000000000000000";

	@SerializedName("mac_address")
	String macAddress = "";

	/**
	 * Stored as a double, while the registerDevice and changeBasicInfo methods in Device pass
	 * timezone as a String.
	 */
	@SerializedName("time_zone")
	double timeZone = 0.0;

	@SerializedName("is_available")
	boolean isAvailable = false;

	@SerializedName("snaps_url")
	String snapsUrl = "";

	@SerializedName("snaps_modified_at")
	String snapsModifiedAt = null;

	@SerializedName("device_model_id")
	int deviceModelId = 0;

	/**
	 * The defaults "relay" for mode, "01.16.00" for firmwareVersion and "freemium" for planId
	 * remain only when the three-argument constructor is used. The long constructor overwrites
	 * them.
	 */
	@SerializedName("mode")
	String mode = "relay";

	@SerializedName("firmware_version")
	String firmwareVersion = "01.16.00";

	@SerializedName("firmware_status")
	int firmwareStatus = 0;

	@SerializedName("plan_id")
	String planId = "freemium";

	@SerializedName("plan_changed_at")
	String planChangedAt = null;

	@SerializedName("last_accessed_date")
	String lastAccessedDate = "";

	@SerializedName("deactivate")
	boolean deactivate = false;

	@SerializedName("target_deactivate_date")
	String targetDeactivateDate = null;

	/**
	 * The six usage and count fields are primitive ints, so they can never be null; each starts at
	 * 0.
	 */
	@SerializedName("upnp_usage")
	int upnpUsage = 0;

	@SerializedName("stun_usage")
	int stunUsage = 0;

	@SerializedName("relay_usage")
	int relayUsage = 0;

	@SerializedName("upnp_count")
	int upnpCount = 0;

	@SerializedName("stun_count")
	int stunCount = 0;

	@SerializedName("relay_count")
	int relayCount = 0;

	/**
	 * Stored as its own boolean; nothing in this class derives it from relayUsage or relayCount.
	 */
	@SerializedName("high_relay_usage")
	boolean highRelayUsage = false;

	@SerializedName("relay_usage_reset_date")
	String relayUsageResetDate = null;

	@SerializedName("latest_relay_usage")
	int latestRelayUsage = 0;

	@SerializedName("created_at")
	String createdAt = "";

	@SerializedName("updated_at")
	String updatedAt = "";

	@SerializedName("registration_at")
	String registrationAt = "";

	@SerializedName("user_id")
	int userId = 0;

	@SerializedName("host_ssid")
	String hostSsid = "";

	@SerializedName("host_router")
	String hostRouter = null;

	/**
	 * deviceFreeTrial, device_enforcements and mcc have no non-null default and stay null after
	 * the three-argument constructor, so their getters can return null.
	 */
	@SerializedName("device_free_trial")
	FreeTrial deviceFreeTrial = null;

	@SerializedName("device_location")
	DeviceLocation deviceLocation;


	@SerializedName("device_settings")
	List<DeviceSetting> deviceSettings;

	/**
	 * The extra parentheses around the key have no effect. The field keeps an underscore name
	 * while its getter is getDeviceEnforcements.
	 */
	@SerializedName(("device_enforcements"))
	DeviceEnforcements device_enforcements;

	@SerializedName("mcc")
	String mcc;


	/**
	 * Assigns every field from its argument, replacing all defaults even with null or empty
	 * values. The parameter order does not follow the field order: deviceLocation and
	 * deviceSettings come before deviceFreeTrial. Many neighbouring parameters share the String or
	 * int type, so a positional mix-up compiles without error.
	 */
	public SerializableDeviceProfile(int id, String name,String reset_date, String registrationId,
			                         String macAddress, double timeZone, boolean isAvailable,
			                         String snapsUrl, String snapsModifiedAt, int deviceModelId,
			                         String mode, String firmwareVersion, int firmwareStatus,
			                         String planId, String planChangedAt, String lastAccessedDate,
			                         boolean deactivate, String targetDeactivateDate, int upnpUsage,
			                         int stunUsage, int relayUsage, int upnpCount, int stunCount,
			                         int relayCount, boolean highRelayUsage, String relayUsageResetDate,
			                         int latestRelayUsage, String createdAt, String updatedAt,
			                         String registrationAt, int userId, String hostSsid,
			                         String hostRouter, DeviceLocation deviceLocation,
			                         List<DeviceSetting> deviceSettings, FreeTrial deviceFreeTrial,
			                         DeviceEnforcements deviceEnforcements,String mcc) {
		super();
		this.id = id;
		this.name = name;
		this.reset_date = reset_date;
		this.registrationId = registrationId;
		this.macAddress = macAddress;
		this.timeZone = timeZone;
		this.isAvailable = isAvailable;
		this.snapsUrl = snapsUrl;
		this.snapsModifiedAt = snapsModifiedAt;
		this.deviceModelId = deviceModelId;
		this.mode = mode;
		this.firmwareVersion = firmwareVersion;
		this.firmwareStatus = firmwareStatus;
		this.planId = planId;
		this.planChangedAt = planChangedAt;
		this.lastAccessedDate = lastAccessedDate;
		this.deactivate = deactivate;
		this.targetDeactivateDate = targetDeactivateDate;
		this.upnpUsage = upnpUsage;
		this.stunUsage = stunUsage;
		this.relayUsage = relayUsage;
		this.upnpCount = upnpCount;
		this.stunCount = stunCount;
		this.relayCount = relayCount;
		this.highRelayUsage = highRelayUsage;
		this.relayUsageResetDate = relayUsageResetDate;
		this.latestRelayUsage = latestRelayUsage;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.registrationAt = registrationAt;
		this.userId = userId;
		this.hostSsid = hostSsid;
		this.hostRouter = hostRouter;
		this.deviceLocation = deviceLocation;
		// The caller's list is stored by reference, so later changes to it show through
		// getDeviceSettings.
		this.deviceSettings = deviceSettings;
		this.deviceFreeTrial = deviceFreeTrial;
		this.device_enforcements = deviceEnforcements;
		this.mcc = mcc;

	}

	/**
	 * Sets only name, location and settings; every other field keeps its initializer. For example,
	 * getId returns -1, getMode returns "relay" and getDeviceEnforcements returns null.
	 */
	public SerializableDeviceProfile(String name, DeviceLocation location, List<DeviceSetting> deviceSettings) {
		this.name = name;
		this.deviceLocation = location;
		this.deviceSettings = deviceSettings;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getReset_date(){
		return reset_date;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public double getTimeZone() {
		return timeZone;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public String getSnapsUrl() {
		return snapsUrl;
	}

	public String getSnapsModifiedAt() {
		return snapsModifiedAt;
	}

	public int getDeviceModelId() {
		return deviceModelId;
	}

	public String getMode() {
		return mode;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getFirmwareStatus() {
		return firmwareStatus;
	}

	public String getPlanId() {
		return planId;
	}

	public String getPlanChangedAt() {
		return planChangedAt;
	}

	public String getLastAccessedDate() {
		return lastAccessedDate;
	}

	public boolean isDeactivate() {
		return deactivate;
	}

	public String getTargetDeactivateDate() {
		return targetDeactivateDate;
	}

	public int getUpnpUsage() {
		return upnpUsage;
	}

	public int getStunUsage() {
		return stunUsage;
	}

	public int getRelayUsage() {
		return relayUsage;
	}

	public int getUpnpCount() {
		return upnpCount;
	}

	public int getStunCount() {
		return stunCount;
	}

	public int getRelayCount() {
		return relayCount;
	}
	
	public boolean isHighRelayUsage() {
		return highRelayUsage;
	}

	public String getRelayUsageResetDate() {
		return relayUsageResetDate;
	}

	public int getLatestRelayUsage() {
		return latestRelayUsage;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public String getRegistrationAt() {
		return registrationAt;
	}

	public int getUserId() {
		return userId;
	}

	public String getHostSsid() {
		return hostSsid;
	}

	public String getHostRouter() {
		return hostRouter;
	}

	public DeviceLocation getDeviceLocation() {
		return deviceLocation;
	}

	public DeviceEnforcements getDeviceEnforcements() {
		return device_enforcements;
	}
	
	/**
	 * Returns the stored list itself, which may be null.
	 */
	public List<DeviceSetting> getDeviceSettings() {
		return deviceSettings;
	}

	public FreeTrial getDeviceFreeTrial() {
		return deviceFreeTrial;
	}

	public String getMcc(){
		return mcc;
	}
}
