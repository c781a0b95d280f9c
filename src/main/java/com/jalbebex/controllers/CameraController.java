package com.jalbebex.controllers;

import android.support.v4.app.Fragment;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;

/**
 * Opens a camera's live view in the main screen.
 */
public class CameraController {

	/**
	 * The camera is the selected device (DeviceSingleton), which the player reads, as it does when
	 * the media library or the settings open it. The player is named by class: it comes with the
	 * live view.
	 */
	public static void switchToCameraFragment(MainActivity activity, Device device) {
		activity.switchToFragment(Fragment.instantiate(activity, "com.jalbebex.ui.PetcamPlayer"));
	}
}
