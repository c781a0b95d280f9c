/*
 * Binds the device list to camera rows and routes taps from each row. The constructor loads
 * devices from DeviceSingleton and builds a grayscale filter. getView inflates or recycles a row
 * through ViewHolder, then sets the Wi-Fi Direct banner, the ping text and colour, the snapshot,
 * the name and the online look. A tap on the image leads to a firmware prompt, the camera
 * fragment, a Gprs fragment or a ping-exhausted dialog. The settings button opens a settings
 * fragment chosen by model. Both handlers record the chosen device in DeviceSingleton, and the row
 * count comes from mDevices rather than the superclass list.
 */
package com.calrizo.syvalia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.controllers.CameraController;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.Gprs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calrizo.syvalia.ui.customview.CameraStatusView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CameraListArrayAdapter extends ArrayAdapter<Device> implements Gprs.OnFragmentInteractionListener {
	/**
	 * Rows come from this list, not from the ArrayAdapter's own storage; getCount and getView both
	 * read it by position.
	 */
	List<Device> mDevices = new ArrayList<>();
	private final MainActivity activity;
	private RelativeLayout offlineLayout;
	private TextView cameraNameView;
	ColorMatrixColorFilter grayScaleFilter;
	private Gprs gprs;
	String ping;
	SharedPreferences registerPrefs;
    public String MyPREFERENCES = "Path";
    String PATH;

	public CameraListArrayAdapter(MainActivity mainActivity) {
		super(mainActivity, R.layout.camera_list_item);
		mDevices = DeviceSingleton.INSTANCE$.getDevices();
		activity = mainActivity;
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 removes all colour, so offline snapshots are drawn in grayscale.
		cm.setSaturation(0);
		grayScaleFilter = new ColorMatrixColorFilter(cm);
		// Folder path under the app's internal files directory, ending in a slash, for example
		// <filesDir>/Snapshots/.
		PATH = mainActivity.getFilesDir() + "/" + "Snapshots" + "/";

	}

	/**
	 * Replaces the list with a new one that keeps only devices whose model id is "0003". It drops
	 * repeats by Device.equals and keeps first-seen order; for example, [A, A, B], with B of
	 * another model, gives [A].
	 */
	public void setDevices(List<Device> devices) {
		mDevices = new ArrayList<>();
        for (Device aDevice : devices) {
            if (!mDevices.contains(aDevice) && aDevice.getProfile().getModelId().equals("0003")) {
                mDevices.add(aDevice);
            }
        }
	}
	String registerPreference ="register";
	/**
	 * ping and pingInt are adapter-wide scratch values, overwritten on each bind; pingInt is also
	 * overwritten by an image tap.
	 */
	int pingInt = 0;
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final SharedPreferences mSharedPrefs = activity.getSharedPreferences("MBP_SETTINGS", activity.MODE_PRIVATE);
		 // registerPrefs is refreshed on each bind so that the image tap handler can read the
		 // force-update flag from it.
		 registerPrefs = activity.getSharedPreferences(registerPreference, activity.MODE_PRIVATE);
		final ViewHolder mHolder;
		// A new row inflates the layout and caches its child views in a ViewHolder tag; a recycled
		// row just reads the tag back.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.camera_list_item, parent, false);
			mHolder = new ViewHolder();
			mHolder.btnSettings = (ImageButton) convertView.findViewById(R.id.list_row_camera_setting_camSettingBtn);
			mHolder.camImage = (ImageView) convertView.findViewById(R.id.list_row_camera_setting_imageCamera);
			mHolder.cameraStatus = (CameraStatusView) convertView.findViewById(R.id.list_row_camera_ImageView_CameraStatus);
			mHolder.cameraName = (TextView) convertView.findViewById(R.id.textViewCameraName);
			mHolder.imageURL = "";
			mHolder.cameraPing = (TextView) convertView.findViewById(R.id.list_row_camera_ping);
			mHolder.cameraPingStatus = (ImageView) convertView.findViewById(R.id.imageViewPingStatus);

			convertView.setTag(mHolder);

		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// These two are adapter fields, not ViewHolder entries. They are looked up on each bind,
		// so they refer to the row being bound, new or recycled.
		offlineLayout = (RelativeLayout) convertView.findViewById(R.id.offline_layout);
		cameraNameView = (TextView) convertView.findViewById(R.id.wifi_direct_cam_name);
		final Device device;
		WifiManager mng = (WifiManager) activity.getSystemService(activity.WIFI_SERVICE);
		// The SSID is read once per bind and captured by the image tap handler, so a tap uses the
		// network seen when the row was last bound.
		final String currentSSID = mng.getConnectionInfo().getSSID();
		final String wifiDirectName = mSharedPrefs.getString("direct_cam_name", null);
		device = mDevices.get(position);

		// The banner shows only when the saved Wi-Fi Direct camera name matches this device and
		// the SSID contains "PetCamera-". Every other case hides it, which also resets a recycled
		// row.
		if (wifiDirectName != null && wifiDirectName.equals(device.getProfile().getName()) ) {
			if(currentSSID.contains("PetCamera-")||currentSSID.contains("PetCamera-")){
				offlineLayout.setVisibility(View.VISIBLE);
				String camName = mSharedPrefs.getString("direct_cam_name", "");
				cameraNameView.setText(camName);
			}else {
				offlineLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			offlineLayout.setVisibility(View.INVISIBLE);
		}
		// A missing ping is stored as the string "null" so that the checks below can branch on it.
		if(mDevices.get(position).getProfile().device_enforcements.getPing() != null) {
			ping = mDevices.get(position).getProfile().device_enforcements.getPing();
			mHolder.cameraPing.setText("Ping:" + ping);
		}else{
			ping = "null";
		}
		if(ping.equals("null")){
			mHolder.cameraPing.setText("Ping: ---");
		}
		if(!ping.equals("null")) {
			// Integer.parseInt throws NumberFormatException if the ping is not a decimal integer.
			pingInt = Integer.parseInt(ping);
		}
		if(ping.equals("null")){
			mHolder.cameraPingStatus.setBackgroundResource(R.drawable.pcgray);
		}else {
			// Ping colour bands are 0 gray, 1–14 red, 15–44 yellow and 45–150 green; for example,
			// 30 gives yellow. Values above 150 or below zero set no background here, so the row
			// keeps whatever it had.
			if (pingInt == 0) {
				mHolder.cameraPingStatus.setBackgroundResource(R.drawable.pcgray);
			} else if (pingInt < 15) {
				mHolder.cameraPingStatus.setBackgroundResource(R.drawable.pcred);
			} else if (pingInt >= 15 && pingInt < 45) {
				mHolder.cameraPingStatus.setBackgroundResource(R.drawable.pcyellow);
			} else if (pingInt >= 45 && pingInt <= 150) {
				mHolder.cameraPingStatus.setBackgroundResource(R.drawable.pcgreen);
			}
		}

		mHolder.camImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Devices flagged for a forced firmware update must be updated before viewing
				if(registerPrefs !=null) {
					// forceUpdatePending is one field shared by all rows, so each tap re-reads it
					// from the key "<registrationId>-Fromforceupdate"; with no stored value it
					// becomes false.
					forceUpdatePending = registerPrefs.getBoolean(device.getProfile().getRegistrationId()+ "-Fromforceupdate"  , false);
				}
				// The tap does nothing when a Wi-Fi Direct camera is saved and this row is a
				// different device.
				if (wifiDirectName == null || wifiDirectName.equals(device.getProfile().getName())) {
					if(forceUpdatePending){
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						LinearLayout linear = new LinearLayout(activity);
						linear.setOrientation(LinearLayout.VERTICAL);
						builder.setTitle("Firmware Update");
						builder.setMessage("Please go to settings and update.\n" +
								"(Be sure that device battery is over 50% and in local mode.)");
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}else {
						// For an available camera, its MAC is remembered as the last camera and
						// the device is selected before the camera view opens.
						if (device.getProfile().isAvailable()) {

							mSharedPrefs.edit().putString("com.jalbebex_last_camera", device.getProfile().getMacAddress()).apply();
							DeviceSingleton.INSTANCE$.setSelectedDevice(device);
							new CameraController();
							CameraController.switchToCameraFragment(activity, mDevices.get(position));

						} else {
							// For an unavailable camera on a "PetCamera-" network, only model
							// "0003" devices open the camera view.
							if (wifiDirectName != null && currentSSID.contains("PetCamera-")|| currentSSID.contains("PetCamera-")) {


								if (device.getProfile().getModelId().equals("0003")) {

									mSharedPrefs.edit().putString("com.jalbebex_last_camera", device.getProfile().getMacAddress()).apply();
									DeviceSingleton.INSTANCE$.setSelectedDevice(device);
									new CameraController();
									CameraController.switchToCameraFragment(activity, mDevices.get(position));
								}


							} else {
								// Otherwise the device is selected and the ping count decides
								// between the Gprs fragment and a dialog naming the reset date. A
								// missing ping counts as 0, so it leads to the dialog.
								DeviceSingleton.INSTANCE$.setSelectedDevice(device);

								gprs = new Gprs();

								if (mDevices.get(position).getProfile().getDeviceEnforcements().getPing() != null) {
									pingInt = Integer.parseInt(mDevices.get(position).getProfile().getDeviceEnforcements().getPing());
								}else {
									pingInt = 0;
								}
								if (pingInt<=0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									LinearLayout linear = new LinearLayout(getContext());
									linear.setOrientation(LinearLayout.VERTICAL);
									builder.setTitle(mDevices.get(position).getProfile().getName());
									builder.setMessage("Pings are exhausted for this month and will be renewed in "+mDevices.get(position).getProfile().getReset_date());
									builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.show();
								}else {
									activity.switchToFragment(gprs);
								}
							}
						}
					}

				}
			}
		});
		mHolder.btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings handler re-reads the saved Wi-Fi Direct name at tap time instead of
				// using the value captured at bind.
				final String wifiDirectName = mSharedPrefs.getString("direct_cam_name", null);
				final Device device = mDevices.get(position);

				if (wifiDirectName == null || wifiDirectName.equals(device.getProfile().getName())) {
					// Without a DeviceSingleton connection, a toast is shown and no device is
					// selected.
					if (DeviceSingleton.INSTANCE$.isConnected()) {
						DeviceSingleton.INSTANCE$.setSelectedDevice(mDevices.get(position));

						// Model "0003" opens the pet camera settings; any other model opens the
						// general camera settings.
						if (DeviceSingleton.INSTANCE$.getSelectedDevice().getProfile().getModelId().equals("0003")){
							activity.switchToPetCameraSettingsFragment();
						}
						else {
							activity.switchToCameraSettingsFragment();
						}
					} else {
						Toast.makeText(getContext(),"No active internet connection.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String imageLink = mDevices.get(position).getProfile().getSnapshotUrl();


		// Empty URLs and URLs containing "hubble.png" fall back to the bundled default drawable,
		// loaded through Picasso.
		if (!imageLink.isEmpty() && !imageLink.contains("hubble.png")) {
			ImageLoader.getInstance().displayImage(imageLink, mHolder.camImage);
		} else {

			Picasso.with(activity).load(R.drawable.scout5000default).into(mHolder.camImage);
		}
		mHolder.cameraName.setText(mDevices.get(position).getProfile().getName());
		mHolder.cameraName.setSelected(true);

		// Offline cameras get the grayscale filter, visible ping widgets and an offline status;
		// online ones clear the filter and hide the ping widgets.
		if (mDevices.get(position).getProfile().isAvailable()==false){
			if ("hubble".equals("hubble")) {
				mHolder.camImage.setColorFilter(grayScaleFilter);
				mHolder.cameraPing.setVisibility(View.VISIBLE);
				mHolder.cameraPingStatus.setVisibility(View.VISIBLE);
			}
			mHolder.cameraStatus.setOnline(false);
		}else{
			if ("hubble".equals("hubble")) {
				mHolder.camImage.clearColorFilter();
			}
			mHolder.cameraStatus.setOnline(true);
			mHolder.cameraPing.setVisibility(View.INVISIBLE);
			mHolder.cameraPingStatus.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		// The count follows mDevices, matching the indices that getView reads.
		return mDevices.size();
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * Caches a row's child views so that recycled rows skip the lookups; offlineLayout and the
	 * Wi-Fi Direct name view are not cached here.
	 */
	private static class ViewHolder {

		ImageButton btnSettings;
		ImageView camImage;
		TextView cameraName;
		CameraStatusView cameraStatus;
		String imageURL;
		TextView cameraPing;
		ImageView cameraPingStatus;

	}
	/**
	 * Shared by every row's image tap handler and overwritten before each use.
	 */
	boolean forceUpdatePending = false;
}
