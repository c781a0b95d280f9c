/*
 * An immutable pair of name and registration id, made only through fromDeviceProfile, which reads
 * both values from a DeviceProfile at that moment.
 */
package com.jalbebex.registration.models;

import base.hubble.database.DeviceProfile;

/**
 * The camera as the relay task knows it: its name and registration id.
 */
public class LegacyCamProfile {

    private final String name;
    private final String registrationId;

    /**
     * Private, so each instance comes from a DeviceProfile.
     */
    private LegacyCamProfile(String name, String registrationId) {
        this.name = name;
        this.registrationId = registrationId;
    }

    public static LegacyCamProfile fromDeviceProfile(DeviceProfile profile) {
        return new LegacyCamProfile(profile.getName(), profile.getRegistrationId());
    }

    public String getName() {
        return name;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
