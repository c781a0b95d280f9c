/*
 * Callbacks for the live camera's action buttons, one per feature, each receiving a boolean
 * enabled flag.
 */
package com.calrizo.syvalia.ui;

public interface LiveCameraActionButtonListener {

	public void onMic(boolean enabled);
	public void onAudioEnable(boolean enabled);
	public void onSettings(boolean enabled);
	public void onStorage(boolean enabled);
	public void onPan(boolean enabled);
	public void onZoom(boolean enabled);
	public void onMelody(boolean enabled);
	public void onTemperature(boolean enabled);
	public void onRecord(boolean enabled);
}
