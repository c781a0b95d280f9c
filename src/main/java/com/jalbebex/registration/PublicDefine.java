package com.jalbebex.registration;

import base.hubble.database.DeviceProfile;

/**
 * What a camera model can do, read from its registration id or model id. The capability lists
 * are the device profile's own (DeviceProfile), so a model is added in one place.
 */
public class PublicDefine {

    /**
     * A camera shared from a computer has no camera model of its own and reports "0000".
     */
    private static final String SHARED_CAM_MODEL = "0000";

    /**
     * The registration id is "01", the four-digit model, then the camera's MAC address (12
     * characters); e.g. "010083AABBCCDDEE01" gives "0083".
     */
    public static String getModelIdFromRegId(String regId) {
        return regId.substring(2, 6);
    }

    public static String getMacFromRegId(String regId) {
        return regId.substring(6, 18);
    }

    public static boolean isSharedCam(String modelId) {
        return SHARED_CAM_MODEL.equals(modelId);
    }

    /**
     * Talking to the camera (the mic button, and the event log under the video) is for the models
     * with talkback.
     */
    public static boolean shouldEnableMic(String modelId) {
        return model(modelId).doesHaveTalkback();
    }

    public static boolean shouldEnablePanTilt(String modelId) {
        return model(modelId).doesHavePanTilt();
    }

    /**
     * A camera that reports its firmware version is asked whether a newer one exists.
     */
    public static boolean shouldCheckFwUpgrade(String modelId, String fwVersion) {
        return modelId != null && fwVersion != null;
    }

    private static DeviceProfile model(String modelId) {
        DeviceProfile profile = new DeviceProfile();
        profile.setModelId(modelId);
        return profile;
    }
}
