package com.jalbebex.controllers;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.ui.PetcamPlayer;
import com.jalbebex.ui.VideoViewFragment;

/**
 * Opens a camera's live view in the main screen.
 */
public class CameraController {

	/**
	 * A pet camera is the selected device (DeviceSingleton), which its player reads, as it does when
	 * the media library or the settings open it. Any other camera opens the live view
	 * (VideoViewFragment), which is given the camera.
	 */
	public static void switchToCameraFragment(MainActivity activity, Device device) {
		if (device.getProfile().getModelId().equals("0003")) {
			activity.switchToFragment(new PetcamPlayer());
		} else {
			VideoViewFragment videoViewFragment = VideoViewFragment.newInstance();
			videoViewFragment.setCamera(device);
			activity.switchToFragment(videoViewFragment);
		}
	}
}
