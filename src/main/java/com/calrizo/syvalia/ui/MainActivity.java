package com.calrizo.syvalia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalbebex.VideoPlaybackTasks;
import com.jalbebex.controllers.CameraController;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.PetcamPlayer;
import com.jalbebex.ui.VideoViewFragment;
import com.obbefen.registration.LoginOrRegistrationActivity;

import java.io.IOException;

import base.hubble.meapi.User;
import ui.EventLogFragment;

/**
 * Main screen: hosts the camera list and the screens opened from it in main_view_holder. A push
 * notification of one event opens that camera at once, one of several events its event log.
 */
public class MainActivity extends ActionBarActivity {

	/** The pet-camera player the settings use to put a camera in Wi-Fi direct mode. */
	public static PetcamPlayer petcamPlayer = new PetcamPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (savedInstanceState == null) {
			switchToDeviceList();
			Intent intent = getIntent();
			String regId = intent.getStringExtra("com.jalbebex.deviceRegistrationId");
			if (regId != null && intent.getBooleanExtra("com.jalbebex.goDirectlyToDevice", false)) {
				Device device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
				if (device != null) {
					DeviceSingleton.INSTANCE$.setSelectedDevice(device);
					CameraController.switchToCameraFragment(this, device);
				}
			} else if (regId != null && intent.getBooleanExtra("com.jalbebex.goDirectlyToEventLog", false)) {
				goToEventLog(DeviceSingleton.INSTANCE$.getDeviceByRegId(regId));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_logout) {
			onUserLogout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaves every screen opened from the list and shows the list anew.
	 */
	public void switchToDeviceList() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction()
				.replace(R.id.main_view_holder, new DeviceListFragment())
				.commitAllowingStateLoss();
	}

	public void switchToCameraSettingsFragment() {
		switchToFragment(new CameraSettingsFragment());
	}

	public void switchToPetCameraSettingsFragment() {
		switchToFragment(new PetcamSettingsFragment());
	}

	/**
	 * Opens the event log of the camera, or of every camera of the account when device is null.
	 */
	public void goToEventLog(Device device) {
		EventLogFragment eventLog = new EventLogFragment();
		if (device != null) {
			DeviceSingleton.INSTANCE$.setSelectedDevice(device);
			eventLog.setUseSelectedDevice(true);
		}
		switchToFragment(eventLog);
	}

	public void switchToFragment(Fragment frag) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_view_holder, frag)
				.addToBackStack("back_fragment")
				.commitAllowingStateLoss();
	}

	/**
	 * The live view being shown, or null.
	 */
	public VideoViewFragment getVideoViewFragment() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_view_holder);
		return shown instanceof VideoViewFragment ? (VideoViewFragment) shown : null;
	}

	/**
	 * A touch tells the live view's remote-viewing count-down that someone is still watching.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		VideoPlaybackTasks.onUserInteraction();
	}

	/**
	 * Ends the session on the server, forgets the stored account and its push registration (so the
	 * next log-in registers for its own account) and goes back to the log-in screen.
	 */
	public void onUserLogout() {
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
		final String token = settings.getString("string_PortalToken", null);
		if (token != null) {
			AsyncPackage.doInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						User.logout(token);
					} catch (IOException e) {
						Log.e("MainActivity", Log.getStackTraceString(e));
					}
				}
			});
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("string_PortalToken");
		editor.remove("string_PortalUsr");
		editor.remove("registration_id");
		editor.remove("long_push_notification_app_id");
		editor.commit();
		Intent i = new Intent(this, LoginOrRegistrationActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * The account's cameras, one row each (CameraListArrayAdapter).
	 */
	public static class DeviceListFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ListView listView = (ListView) inflater.inflate(R.layout.fragment_device_list, container, false);
			CameraListArrayAdapter adapter = new CameraListArrayAdapter((MainActivity) getActivity());
			adapter.setDevices(DeviceSingleton.INSTANCE$.getDevices());
			listView.setAdapter(adapter);
			return listView;
		}
	}
}
