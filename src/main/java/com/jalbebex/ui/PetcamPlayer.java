package com.jalbebex.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.syvalia.MelodyFragment;
import com.syvalia.PetCamLEDFragment;
import com.syvalia.PetCamRewardTone;
import com.syvalia.PetCamSDcardFragment;
import com.syvalia.PetCamTakePicFragment;
import com.syvalia.PetCamWarningTone;
import com.syvalia.playback.PetcamLiveFragment;

/**
 * Live view of a pet camera (model 0003), the selected device: the live video (PetcamLiveFragment)
 * with the camera's panels below it, torch, reward and warning tones and photo, then the SD card's
 * free space or the melodies, and a button to the media library. Placed in the main screen's
 * main_view_holder; the player's status messages come back to handleMessage.
 */
public class PetcamPlayer extends Fragment implements Handler.Callback {

	/** Result an activity sets when the app is to close, as for VideoViewFragment. */
	public static int SHOULD_EXIT_NOW_YES = 0x0001FFFF;

	private Device device;
	private PetcamLiveFragment liveFragment;

	/**
	 * Whether the camera answers on the phone's network, so commands go to it directly. Asks the
	 * camera the first time, and waits for the answer.
	 */
	public static boolean isInLocal(Device device) {
		return device.isAvailableLocally();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_petcam_player, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		device = DeviceSingleton.INSTANCE$.getSelectedDevice();
		liveFragment = new PetcamLiveFragment();
		liveFragment.setDevice(device);
		liveFragment.setVideoViewCallback(this);
		PetCamLEDFragment torch = new PetCamLEDFragment();
		torch.setDevice(device);
		PetCamRewardTone reward = new PetCamRewardTone();
		reward.setDevice(device);
		PetCamWarningTone warning = new PetCamWarningTone();
		warning.setDevice(device);
		PetCamTakePicFragment photo = new PetCamTakePicFragment();
		photo.setDevice(device);
		getChildFragmentManager().beginTransaction()
				.replace(R.id.petcamPlayer_liveHolder, liveFragment)
				.replace(R.id.petcamPlayer_torchHolder, torch)
				.replace(R.id.petcamPlayer_rewardHolder, reward)
				.replace(R.id.petcamPlayer_warningHolder, warning)
				.replace(R.id.petcamPlayer_photoHolder, photo)
				.commit();
		showSDcard();

		view.findViewById(R.id.petcamPlayer_sdcardButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSDcard();
			}
		});
		view.findViewById(R.id.petcamPlayer_melodyButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MelodyFragment melody = new MelodyFragment();
				melody.setDevice(device);
				showPanel(melody);
			}
		});
		view.findViewById(R.id.petcamPlayer_mediaButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaLibrary library = new MediaLibrary();
				library.setDevice(device);
				((MainActivity) getActivity()).switchToFragment(library);
			}
		});
	}

	private void showSDcard() {
		PetCamSDcardFragment sdcard = new PetCamSDcardFragment();
		sdcard.setDevice(device);
		showPanel(sdcard);
	}

	private void showPanel(Fragment panel) {
		getChildFragmentManager().beginTransaction()
				.replace(R.id.petcamPlayer_panelHolder, panel)
				.commit();
	}

	/**
	 * Plays the camera's local stream once the live view is on screen (again after each return).
	 * A camera that is not on the phone's network has no local stream (its panels still work
	 * remotely); the live view itself goes back to the camera list when it is reachable neither way.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (liveFragment.getView() != null && isInLocal(device)) {
					liveFragment.setStreamUrl(String.format("rtsp://user:pass@%s:%d/syvalia",
							device.getProfile().getDeviceLocation().getLocalIp(), 6667));
				}
			}
		});
	}

	/**
	 * The player's status: the spinner shows while it connects or buffers.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		View loader = getView() != null ? getView().findViewById(R.id.petcamPlayer_loader) : null;
		if (loader != null) {
			switch (msg.what) {
			case 1000: // show the spinner
				loader.setVisibility(View.VISIBLE);
				break;
			case 1001: // hide the spinner
			case -905969660: // the stream started
				loader.setVisibility(View.GONE);
				break;
			default:
			}
		}
		return false;
	}

	/**
	 * Tells the camera to open its own Wi-Fi network (ssid) and joins the phone to that open
	 * network, so the camera is reached directly wherever it is.
	 */
	public void enableWifiDirectMode(Activity activity, Device device, String ssid) {
		device.sendCommandGetSuccess("wifidirect_mode", null, null);
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int networkId = wifi.addNetwork(conf);
		for (WifiConfiguration known : wifi.getConfiguredNetworks()) {
			if (conf.SSID.equals(known.SSID)) {
				networkId = known.networkId;
			}
		}
		wifi.disconnect();
		wifi.enableNetwork(networkId, true);
		wifi.reconnect();
	}
}
