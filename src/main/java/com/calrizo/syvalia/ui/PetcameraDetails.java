/*
 * Fills five text lines from the profile of the camera selected in DeviceSingleton. Each line goes
 * through a format string that takes one profile value: name, model id, MAC address, firmware
 * version and local IP.
 */
package com.calrizo.syvalia.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;

import base.hubble.database.DeviceProfile;

/**
 * The "Camera Details" screen of the pet camera settings: name, model, MAC address, firmware and
 * local address of the selected camera.
 */
public class PetcameraDetails extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_petcamera_details, container, false);
        Device device = DeviceSingleton.INSTANCE$.getSelectedDevice();
        // With no camera selected, the layout is returned as inflated and keeps the default texts
        // from the layout file.
        if (device != null) {
            // Every line reads this one profile, so the profile must be non-null whenever a camera
            // is selected.
            DeviceProfile profile = device.getProfile();
            ((TextView) view.findViewById(R.id.petcameraDetails_name)).setText(getString(R.string.petcamera_details_name, profile.getName()));
            ((TextView) view.findViewById(R.id.petcameraDetails_model)).setText(getString(R.string.petcamera_details_model, profile.getModelId()));
            ((TextView) view.findViewById(R.id.petcameraDetails_mac)).setText(getString(R.string.petcamera_details_mac, profile.getMacAddress()));
            ((TextView) view.findViewById(R.id.petcameraDetails_firmware)).setText(getString(R.string.petcamera_details_firmware, profile.getFirmwareVersion()));
            ((TextView) view.findViewById(R.id.petcameraDetails_ip)).setText(getString(R.string.petcamera_details_ip, profile.getDeviceLocation().getLocalIp()));
        }
        // The local IP line also needs the profile's device location to be present, or building
        // the view fails.
        return view;
    }
}
