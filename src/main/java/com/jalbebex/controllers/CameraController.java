package com.jalbebex.controllers;

import android.support.v4.app.Fragment;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.ui.VideoViewFragment;

/**
 * Opens a camera's live view in the main screen.
 */
public class CameraController {

	/**
	 * The camera is the selected device (DeviceSingleton), which the player reads, as it does when
	 * the media library or the settings open it. The player is named by class: it comes with the
	 * pet camera's live view. Any other camera opens the live view (VideoViewFragment), which is
	 * given the camera.
	 */
	public static void switchToCameraFragment(MainActivity activity, Device device) {
		if (device.getProfile().getModelId().equals("0003")) {
			activity.switchToFragment(Fragment.instantiate(activity, "com.jalbebex.ui.PetcamPlayer"));
		} else {
			VideoViewFragment videoViewFragment = VideoViewFragment.newInstance();
			videoViewFragment.setCamera(device);
			activity.switchToFragment(videoViewFragment);
		}
	}
}
