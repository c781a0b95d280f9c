/*
 * Stores one camera's profile as an ActiveAndroid row keyed by a unique registration id, built
 * from a serialized profile together with its location, free-trial and enforcement rows. The
 * constructor saves each child row at once so it has an id to reference when the profile is saved.
 * Capability checks match the four-character model id, cut from the registration id, against fixed
 * lists, while equality and hashing use the registration id alone.
 */
package base.hubble.database;

import base.hubble.devices.SerializableDeviceProfile;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Model class for Datastore
 */
@Table(name = "DeviceProfile")
public class DeviceProfile extends Model {

	@Column(name = "name")
	public String name;

	@Column(name = "reset_date")
	public String reset_date;

	/**
	 * Unique column whose conflict action is REPLACE: saving a second profile with the same
	 * registration id overwrites the stored row instead of failing.
	 */
	@Column(name = "registrationId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public String registrationId;

	@Column(name = "macAddress")
	public String macAddress;

	@Column(name = "timeZone")
	double timeZone;

	@Column(name = "isAvailable")
	boolean isAvailable;

	@Column(name = "snapshotUrl")
	public String snapshotUrl;

	@Column(name = "snapshotModifiedAt")
	public String snapshotModifiedAt;

	@Column(name = "modelId")
	public String modelId;

	@Column(name = "mode")
	public String mode;

	@Column(name = "firmwareVersion")
	public String firmwareVersion;

	@Column(name = "firmwareStatus")
	int firmwareStatus;

	@Column(name = "planId")
	public String planId;

	@Column(name = "planChangedAt")
	public String planChangedAt;

	@Column(name = "lastAccessedDate")
	public String lastAccessedDate;

	@Column(name = "hostSSID")
	public String hostSSID;

	@Column(name = "hostRouter")
	public String hostRouter;

	/**
	 * Reference columns pointing at separately saved rows; a referenced row must be saved before
	 * this profile or its link is not stored.
	 */
	@Column(name = "deviceLocation")
	public DeviceLocation deviceLocation;

	@Column(name = "deviceFreeTrial")
	public FreeTrial deviceFreeTrial;

	@Column(name = "device_enforcements")
	public DeviceEnforcements device_enforcements;

	//Device Connection type
	public String connection;

    @Column(name="mcc")
    public String mcc;
	public DeviceProfile() {

	}

	/**
	 * Copies every field from the serialized profile; a null source leaves all fields unset,
	 * including the child references and the connection type.
	 */
	public DeviceProfile(SerializableDeviceProfile serializedDevice) {
		if(serializedDevice != null) {
			name = serializedDevice.getName();
			reset_date = serializedDevice.getReset_date();
			registrationId = serializedDevice.getRegistrationId();
			macAddress = serializedDevice.getMacAddress();
			timeZone = serializedDevice.getTimeZone();
			isAvailable = serializedDevice.isAvailable();

			//snapshot url & modified at
			snapshotUrl = serializedDevice.getSnapsUrl();
			snapshotModifiedAt = serializedDevice.getSnapsModifiedAt() ;

			// The model id is characters 2 to 5 of the registration id, so a registration id of
			// AB0931XXXXXX gives 0931; an id shorter than six characters throws
			// StringIndexOutOfBoundsException.
			modelId = serializedDevice.getRegistrationId().substring(2, 6);
			mode = serializedDevice.getMode();
			firmwareVersion = serializedDevice.getFirmwareVersion();

			//firmware status
			firmwareStatus = serializedDevice.getFirmwareStatus();

			planId = serializedDevice.getPlanId();
			planChangedAt = serializedDevice.getPlanChangedAt();
			lastAccessedDate = serializedDevice.getLastAccessedDate();

			hostSSID = serializedDevice.getHostSsid();
			hostRouter = serializedDevice.getHostRouter();
			// Even when the serialized child is null, an empty child row is created and saved, so
			// a profile built here references three saved rows.
			deviceLocation = new DeviceLocation(serializedDevice.getDeviceLocation() );
			deviceLocation.save();
			deviceFreeTrial = new FreeTrial(serializedDevice.getDeviceFreeTrial());
			deviceFreeTrial.save();

			device_enforcements = new DeviceEnforcements(serializedDevice.getDeviceEnforcements());
			device_enforcements.save();
			//set connection to "indoor" by default
			connection = "indoor";

			mcc = serializedDevice.getMcc();
		}
	}

    /**
     * Compares against either a stored or a serialized profile by registration id, so a fetched
     * list can be matched against stored rows; any other type falls back to Model equality. This
     * profile's registrationId must be set.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DeviceProfile) {
            return registrationId.equals(((DeviceProfile)o).registrationId);
        } else if(o instanceof SerializableDeviceProfile) {
            return registrationId.equals(((SerializableDeviceProfile)o).getRegistrationId());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Matches equals: equal registration ids give equal hashes, and an unset id hashes to 0.
        return registrationId != null ? registrationId.hashCode() : 0;
    }

    /**
     * True when modelId is one of thirteen listed ids; modelId must be set, which the
     * serialized-profile constructor does.
     */
    public boolean doesHaveTalkback() {
		if (modelId.equals("0066")
				|| modelId.equals("0003")
				|| modelId.equals("0662")
				|| modelId.equals("0083")
				|| modelId.equals("0085")
				|| modelId.equals("0086")
				|| modelId.equals("0096")
				|| modelId.equals("0113")
				|| modelId.equals("0204")
				|| modelId.equals("0836")
				|| modelId.equals("0854")
				|| modelId.equals("1854")
				|| modelId.equals("0931")) {
			return true;
		}
		return false;
	}

	/**
	 * True for model ids 0921 and 0931 only.
	 */
	public boolean isVTechCamera() {
		if (modelId.equals("0921")
				|| modelId.equals("0931")) {
			return true;
		}
		return false;
	}
	/**
	 * Only model 0931 reports SD storage.
	 */
	public boolean doesHaveSDStorage() {
		if (modelId.equals("0931")) {
			return true;
		}
		return false;
	}
	/**
	 * Eight listed ids; 0073 is here but not in the talkback list.
	 */
	public boolean doesHavePanTilt() {
		if (modelId.equals("0073")
				|| modelId.equals("0003")
				|| modelId.equals("0083")
				|| modelId.equals("0085")
				|| modelId.equals("0836")
				|| modelId.equals("0854")
				|| modelId.equals("1854")
				|| modelId.equals("0931")) {
			return true;
		}
		return false;
	}

	/**
	 * Model 0921 is listed here yet also passes doesHaveMicrophone, so microphone and speaker must
	 * be checked separately.
	 */
	public boolean hasNoSpeaker() {
		if (modelId.equals("0921")||modelId.equals("0073")) {
                                return true;
                }
                return false;

	}


	/**
	 * The talkback list of thirteen ids plus 0921.
	 */
	public boolean doesHaveMicrophone(){
		if (modelId.equals("0066")
				|| modelId.equals("0003")
				|| modelId.equals("0662")
				|| modelId.equals("0083")
				|| modelId.equals("0085")
				|| modelId.equals("0086")
				|| modelId.equals("0096")
				|| modelId.equals("0113")
				|| modelId.equals("0204")
				|| modelId.equals("0836")
				|| modelId.equals("0854")
				|| modelId.equals("1854")
				|| modelId.equals("0921")
				|| modelId.equals("0931")) {
			return true;
		}
		return false;
	}


	/**
	 * Dots are stripped and the rest parsed as one integer: firmware 01.16.22 gives 11622 and
	 * passes, 01.16.21 gives 11621 and fails. Other models return false before the firmware is
	 * parsed; for 0931 a null or non-numeric version throws.
	 */
	public boolean canPark() {
		return modelId.equals("0931") && Integer.valueOf(firmwareVersion.replace(".", "")) >= 11622 ;

	}


	/**
	 * Eleven listed ids; unlike the talkback list it leaves out 0113 and 0931.
	 */
	public boolean doesHaveTemperature() {
		if (modelId.equals("0066")
				|| modelId.equals("0662")
				|| modelId.equals("0003")
				|| modelId.equals("0083")
				|| modelId.equals("0085")
				|| modelId.equals("0086")
				|| modelId.equals("0096")
				|| modelId.equals("0204")
				|| modelId.equals("0836")
				|| modelId.equals("1854")
				|| modelId.equals("0854")) {
			return true;
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getReset_date() {
		return reset_date;
	}

	public void setReset_date(String reset_date) {
		this.reset_date = reset_date;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	/**
	 * Changing the registration id does not recompute modelId, so the capability checks keep the
	 * old model.
	 */
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public double getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(double timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public void setAvailable(boolean available) {
		isAvailable = available;
	}

	public String getSnapshotUrl() {
		return snapshotUrl;
	}

	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}

	public String getSnapshotModifiedAt() {
		return snapshotModifiedAt;
	}

	public void setSnapshotModifiedAt(String snapshotModifiedAt) {
		this.snapshotModifiedAt = snapshotModifiedAt;
	}

	public String getModelId() {
		return modelId;
	}

	/**
	 * Every capability check reads this value, and none of them accepts null.
	 */
	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getFirmwareStatus() {
		return firmwareStatus;
	}

	public void setFirmwareStatus(int firmwareStatus) {
		this.firmwareStatus = firmwareStatus;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getPlanChangedAt() {
		return planChangedAt;
	}

	public void setPlanChangedAt(String planChangedAt) {
		this.planChangedAt = planChangedAt;
	}

	public String getLastAccessedDate() {
		return lastAccessedDate;
	}

	public void setLastAccessedDate(String lastAccessedDate) {
		this.lastAccessedDate = lastAccessedDate;
	}

	public String getHostSSID() {
		return hostSSID;
	}

	public void setHostSSID(String hostSSID) {
		this.hostSSID = hostSSID;
	}

	public String getHostRouter() {
		return hostRouter;
	}

	public void setHostRouter(String hostRouter) {
		this.hostRouter = hostRouter;
	}

	public DeviceLocation getDeviceLocation() {
		return deviceLocation;
	}

	/**
	 * Only swaps the reference; the new location row must be saved before this profile for the
	 * link to persist.
	 */
	public void setDeviceLocation(DeviceLocation deviceLocation) {
		this.deviceLocation = deviceLocation;
	}

	public String getConnection() {
		return connection;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public FreeTrial getDeviceFreeTrial() {
		return deviceFreeTrial;
	}

	/**
	 * As with the location, the trial row needs its own save first.
	 */
	public void setDeviceFreeTrial(FreeTrial deviceFreeTrial) {
		this.deviceFreeTrial = deviceFreeTrial;
	}

	public DeviceEnforcements getDeviceEnforcements() {
		return device_enforcements;
	}

	public void setDeviceEnforcements(DeviceEnforcements device_enforcements) {
		this.device_enforcements = device_enforcements;
	}
}
