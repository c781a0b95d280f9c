package com.jalbebex.controllers;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.ui.PetcamPlayer;

/**
 * Opens a camera's live view in the main screen.
 */
public class CameraController {

	/**
	 * The camera is the selected device (DeviceSingleton), which the player reads, as it does when
	 * the media library or the settings open it.
	 */
	public static void switchToCameraFragment(MainActivity activity, Device device) {
		activity.switchToFragment(new PetcamPlayer());
	}
}
