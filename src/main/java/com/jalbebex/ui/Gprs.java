package com.jalbebex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;

/**
 * Screen of a camera that is offline on the home network but still reached over its mobile data
 * link (GPRS). Each use costs a ping from the monthly allowance, so the screen shows the selected
 * camera with the pings left and their renewal date. It is placed in the main screen's
 * main_view_holder, like the player, and the media library comes back to it.
 */
public class Gprs extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gprs, container, false);
		Device device = DeviceSingleton.INSTANCE$.getSelectedDevice();
		if (device != null) {
			((TextView) view.findViewById(R.id.gprs_camera_name)).setText(device.getProfile().getName());
			((TextView) view.findViewById(R.id.gprs_pings)).setText(getString(R.string.gprs_pings_left,
					device.getProfile().getDeviceEnforcements().getPing(), device.getProfile().getReset_date()));
		}
		return view;
	}

	public interface OnFragmentInteractionListener {
	}
}
