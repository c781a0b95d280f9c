package com.jalbebex.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.syvalia.PetCamRewardTone;
import com.syvalia.PetCamTakePicFragment;
import com.syvalia.PetCamWarningTone;

/**
 * Screen of a camera that is offline on the home network but still reached over its mobile data
 * link (GPRS). Each use costs a ping from the monthly allowance, so the screen shows the selected
 * camera with the pings left and their renewal date, and its reward tone, warning tone and photo
 * panels, which send their commands through the server (GPRSAsynTask) while the camera is offline.
 * It is placed in the main screen's main_view_holder, like the player, and the media library
 * (downloaded media only, the camera being away) comes back to it.
 */
public class Gprs extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gprs, container, false);
		final Device device = DeviceSingleton.INSTANCE$.getSelectedDevice();
		if (device != null) {
			((TextView) view.findViewById(R.id.gprs_camera_name)).setText(device.getProfile().getName());
			((TextView) view.findViewById(R.id.gprs_pings)).setText(getString(R.string.gprs_pings_left,
					device.getProfile().getDeviceEnforcements().getPing(), device.getProfile().getReset_date()));
			PetCamRewardTone reward = new PetCamRewardTone();
			reward.setDevice(device);
			PetCamWarningTone warning = new PetCamWarningTone();
			warning.setDevice(device);
			PetCamTakePicFragment photo = new PetCamTakePicFragment();
			photo.setDevice(device);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.gprs_rewardHolder, reward)
					.replace(R.id.gprs_warningHolder, warning)
					.replace(R.id.gprs_photoHolder, photo)
					.commit();
			view.findViewById(R.id.gprs_mediaButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MediaLibrary library = new MediaLibrary();
					library.setDevice(device);
					library.setFromGprs(true);
					((MainActivity) getActivity()).switchToFragment(library);
				}
			});
		}
		return view;
	}

	public interface OnFragmentInteractionListener {
	}
}
