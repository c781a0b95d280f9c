/*
 * Shows one large button that asks a pet camera to play a reward tone, and arranges the
 * capture-mode and timer labels around it according to screen rotation and the recording flags.
 * The lifecycle sets things up in order: onAttach stores the activity, onCreateView reads
 * preferences, onStart builds the progress dialog, and onResume runs setupRecording, which reads
 * selectedProfile, so setDevice must be called before the fragment resumes. setupRecording picks
 * one of two click handlers. setupLocalRemote sends the command over HTTP when the camera is on
 * the local network, or else through the Device object. setupGPRS shows the progress dialog and
 * sends a numbered command on a background task, whose result closes the dialog.
 */
package com.syvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.meapi.device.GPRSAsynTask;
import base.hubble.meapi.device.GPRSSendCommandResponse;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.ButtonTouchListener;

public class PetCamRewardTone extends Fragment {

	/**
	 * Assigned on every setupRecording call; imgRecordStatus is looked up through the activity
	 * rather than this fragment's view, so it must live in the activity's view hierarchy.
	 */
	private ImageView imgLarge, imgRecordStatus;
	private TextView tvCaptureMode, tvPortraitRecordingTime,
			tvLandscapeRecordingTime;
	SharedPreferences mSharedPrefs;

	// none recording mode = snapshot mode
	private boolean isRecordNotSnapshot = false;
	private boolean isRecording = false;
	private boolean isPortrait = true;
	private boolean isPhoneStorage = true;
	private boolean canStoreToSD = false;
	private int time = 0;
	private boolean interrupt = false;
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Filled by setDevice from the selected device's local location.
	 */
	private String deviceIp, httpPass;
	private int devicePort;
	private Device selectedProfile;

	/**
	 * Recomputes orientation on each call from the display rotation and caches it in the field:
	 * ROTATION_0 or ROTATION_180 count as portrait, 90 or 270 as landscape. It needs activity, so
	 * it only works after onAttach.
	 */
	public boolean isPortrait() {
		int rotation = activity.getWindow().getWindowManager()
				.getDefaultDisplay().getRotation();
		isPortrait = (rotation == Surface.ROTATION_0)
				|| (rotation == Surface.ROTATION_180);
		return isPortrait;
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// activity is set in onAttach, which runs before onCreateView, so it is non-null here.
		// This preference file later supplies the portal token, the push app id and the camera
		// name.
		mSharedPrefs = activity.getSharedPreferences("MBP_SETTINGS",
				Activity.MODE_PRIVATE);

		return inflater.inflate(R.layout.petcam_record_fragment, container,
				false);

	}

	/**
	 * Must run before onResume, since setupRecording dereferences selectedProfile. A port that is
	 * null or the literal text "null" becomes 8080; any other non-numeric port makes parseInt
	 * throw NumberFormatException.
	 */
	public void setDevice(Device device) {
		this.selectedProfile = device;
		deviceIp = this.selectedProfile.getProfile().getDeviceLocation()
				.getLocalIp();
		String port = this.selectedProfile.getProfile().getDeviceLocation()
				.getLocalPort1();
		if (port == null || port.equals("null"))
			port = "8080";
		devicePort = Integer.parseInt(port);
		// httpPass joins two fixed parts with a colon.
		httpPass = String.format("%s:%s", "camera", "000000");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on every start. It is not cancelable, so once setupGPRS shows it, only
		// onPostExecute in sendMQTTCommand closes it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Sending Command...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Running on every resume lets a rotation or a new device re-lay out the views and replace
		// the click handler.
		setupRecording();
	}

	/**
	 * Looks views up fresh from getView and does nothing before the view exists. When show is true
	 * it sets the label to the record text and places the trigger below that label; when false it
	 * only centers the trigger in its parent.
	 */
	private void setTextRecordingShown(boolean show) {
		if (getView() != null) {
			TextView tvPortraitRecordingTime = (TextView) getView()
					.findViewById(
							R.id.petcamRecordingFragment_tvPortraitRecordingTime);
			ImageView imgLarge = (ImageView) getView().findViewById(
					R.id.petcamRecordingFragment_largeTrigger);
			if (show) {
				LayoutParams params = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				tvPortraitRecordingTime
						.setText(getString(R.string.record_video));
				params.addRule(RelativeLayout.BELOW,
						R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);

				LayoutParams params_status = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params_status
						.addRule(
								RelativeLayout.BELOW,
								R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params_status.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			} else {
				LayoutParams params = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);

				LayoutParams params_status = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params_status.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
		}
	}

	/**
	 * Same layout switch as setTextRecordingShown, but with show true the label reads "Reward
	 * Tone" instead of the record text.
	 */
	private void setTextSnapshotShown(boolean show) {
		if (getView() != null) {
			TextView tvPortraitRecordingTime = (TextView) getView()
					.findViewById(
							R.id.petcamRecordingFragment_tvPortraitRecordingTime);
			ImageView imgLarge = (ImageView) getView().findViewById(
					R.id.petcamRecordingFragment_largeTrigger);
			ImageView imgRecordStatus = (ImageView) getView().findViewById(
					R.id.petcamRecordingFragment_recordStatus);
			if (show) {
				tvPortraitRecordingTime.setText("Reward Tone");
				LayoutParams params = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW,
						R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);

				LayoutParams params_status = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params_status
						.addRule(
								RelativeLayout.BELOW,
								R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params_status.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			} else {
				LayoutParams params = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);

				LayoutParams params_status = new LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params_status.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
		}
	}

	/**
	 * Binds views, sets the label texts for the current mode and orientation, then installs the
	 * click handler that matches the camera's reachability. Everything is skipped while getView is
	 * null.
	 */
	private void setupRecording() {
		if (getView() != null) {
			imgLarge = (ImageView) getView().findViewById(
					R.id.petcamRecordingFragment_largeTrigger);
			imgRecordStatus = (ImageView) activity
					.findViewById(R.id.petcamRecordingFragment_recordStatus);

			// Gives the trigger the normal and pressed reward drawables for touch feedback; the
			// recording branches below replace this with null.
			imgLarge.setOnTouchListener(new ButtonTouchListener(activity
					.getResources().getDrawable(
							R.drawable.petcam_misc_action_reward_fragment),
					activity.getResources().getDrawable(
							R.drawable.petcam_misc_action_reward_pressed_fragment)));

			tvCaptureMode = (TextView) getView().findViewById(
					R.id.petcamRecordingFragment_tvCaptureMode);
			tvPortraitRecordingTime = (TextView) getView().findViewById(
					R.id.petcamRecordingFragment_tvPortraitRecordingTime);
			tvLandscapeRecordingTime = (TextView) getView().findViewById(
					R.id.petcamRecordingFragment_tvLandscapeRecording_time);

			// set default capture mode text
			tvCaptureMode.setText(getResources()
					.getString(R.string.record_video));
			tvCaptureMode.setTextColor(getResources().getColor(
					R.color.textColor));

			tvCaptureMode.setVisibility(View.VISIBLE);

			if (!isPortrait()) {
				// landscape: show the recording time
				tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
			} else {
				// portrait: hide the landscape recording time
				tvLandscapeRecordingTime.setVisibility(View.GONE);
			}

			// navigate UI status
			if (isRecordNotSnapshot) {
				// Recording: shows the pressed video image and the record status icon, then resets
				// every visible timer to 00:00:00 in the time color.
				if (isRecording) {
					// remove the touch feedback while recording
					imgLarge.setOnTouchListener(null);

					imgLarge.setImageResource(R.drawable.petcam_camera_action_video_pressed);

					imgRecordStatus
							.setImageResource(R.drawable.record2x);
					tvCaptureMode.setText(getResources().getString(
							R.string.record_video));
					tvCaptureMode.setTextColor(getResources().getColor(
							R.color.textColor));

					if (!isPortrait()) {
						tvPortraitRecordingTime.setText(getResources()
								.getString(R.string.record_video));
						tvPortraitRecordingTime.setTextColor(getResources()
								.getColor(R.color.textColor));
						setTextSnapshotShown(false);
						setTextRecordingShown(true);

					} else {
						// perform portrait view
						setTextRecordingShown(false);
						setTextSnapshotShown(false);
					}

					if (tvCaptureMode != null && tvLandscapeRecordingTime != null
							&& tvPortraitRecordingTime != null) {
						// reset recording time
						tvCaptureMode.setText("00:00:00");
						tvCaptureMode.setTextColor(getResources().getColor(
								R.color.timeColor));

						tvLandscapeRecordingTime.setText("00:00:00");
						if (!isPortrait()) {
							tvPortraitRecordingTime.setText("00:00:00");
							tvPortraitRecordingTime.setTextColor(getResources()
									.getColor(R.color.timeColor));
						}

					}
				} else {
					// not recording
					if (PublicDefine.shouldEnableMic(selectedProfile
                            .getProfile().getModelId())) {
						imgLarge.setOnTouchListener(null);

						imgLarge.setImageResource(R.drawable.petcam_camera_action_video);

						tvCaptureMode.setText(getResources().getString(
								R.string.record_video));
						tvCaptureMode.setTextColor(getResources().getColor(
								R.color.textColor));
						tvCaptureMode.setVisibility(View.VISIBLE);

						if (!isPortrait()) {
							tvPortraitRecordingTime.setText(getResources()
									.getString(R.string.record_video));
							tvPortraitRecordingTime.setTextColor(getResources()
									.getColor(R.color.textColor));

							setTextSnapshotShown(false);
							setTextRecordingShown(true);

						} else {
							// perform portrait view
							setTextRecordingShown(false);
							setTextSnapshotShown(false);
						}

					}

				}

			} else {
				// Reinstalled here because the recording branches clear the touch listener, and
				// setupRecording may run again after the mode changes.
				imgLarge.setOnTouchListener(new ButtonTouchListener(activity
						.getResources().getDrawable(
								R.drawable.petcam_misc_action_reward_fragment),
						activity.getResources().getDrawable(
								R.drawable.petcam_misc_action_reward_pressed_fragment)));
				imgLarge.setImageResource(R.drawable.petcam_misc_action_reward_fragment);
				tvCaptureMode.setText("Reward Tone");
				tvCaptureMode.setTextColor(getResources().getColor(
						R.color.textColor));
				// Only landscape moves the trigger below the "Reward Tone" label; portrait just
				// centers it.
				if (!isPortrait()) {
					// landscape: show the reward tone label
					tvCaptureMode.setText("Reward Tone");
					tvCaptureMode.setTextColor(getResources().getColor(
							R.color.textColor));

					setTextRecordingShown(false);
					setTextSnapshotShown(true);
				} else {
					// perform portrait view
					setTextRecordingShown(false);
					setTextSnapshotShown(false);
				}

				// A recording timer stays visible in snapshot mode if a recording is still
				// running.
				if (isRecording) {
					tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
				}

			}

			String STR_CAM_NAME_KEY = "direct_cam_name";
			String STR_CAM_NAME_DEFAULT_VALUE = null;
			String camName = mSharedPrefs.getString(STR_CAM_NAME_KEY,
					STR_CAM_NAME_DEFAULT_VALUE);

			WifiManager mng = (WifiManager) activity
					.getSystemService(Context.WIFI_SERVICE);

			// getSSID may return the name in quotes, which does not affect the contains check
			// below.
			String SSID = mng.getConnectionInfo().getSSID();

			// use GPRS only when the camera is unavailable and the phone is
			// not connected to the camera's own network
			if (!selectedProfile.getProfile().isAvailable()) {
				if (!SSID.contains("PetCamera-")
						&& !SSID.contains("PetCamera-")) {
					setupGPRS();
				} else {
					setupLocalRemote();
				}
			} else {
				setupLocalRemote();
			}

			if (selectedProfile != null
					&& PublicDefine.isSharedCam(PublicDefine
							.getModelIdFromRegId(selectedProfile.getProfile()
									.getRegistrationId()))) {

			}
		}
	}

	/**
	 * Replaces any earlier click handler on the trigger. Each tap sends the "reward_tone1" command
	 * either directly over HTTP or through the Device.
	 */
	public void setupLocalRemote() {

		imgLarge.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// prevent repeated taps for a short moment
					imgLarge.setClickable(false);
					
					// The Handler is created inside runOnUiThread so it binds to the main looper,
					// which makes the re-enable run on the UI thread 500 ms later and limits taps
					// to about two per second.
					activity.runOnUiThread(new Runnable() {
				         @Override
				            public void run() {
				            	Handler handler = new Handler();
				                handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
				                	imgLarge.setClickable(true);
				                    }
				                }, 500);
				            }
				        });

				PetcamPlayer parent = (PetcamPlayer) getParentFragment();

				if (PetcamPlayer.isInLocal(selectedProfile)) {
					String device_address_port = selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort;
					Log.i("reward_tone1", selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort);
					String cmd = "reward_tone1";
					String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", cmd);
					Log.i("reward_tone1", http_addr);

					PetCamDeviceCommunicator.webrequest(http_addr);
				} else{
					String cmd = "reward_tone1";
					
					// The remote path sends the same command name through the Device, with null
					// for both extra arguments.
					selectedProfile.sendCommandGetSuccess(cmd, null, null);
				}
			}
		});

	}

	/**
	 * Unlike the local path, this handler shows the blocking progress dialog first and does not
	 * throttle taps; the dialog stays until the task reports back.
	 */
	public void setupGPRS() {

		imgLarge.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.show();
				// A missing token falls back to an empty string, and a missing app id to 0, which
				// becomes the text "0".
				String saved_token = mSharedPrefs.getString(
						"string_PortalToken", "");
				String unEncodeRegisterID = selectedProfile.getProfile().registrationId;
				String cmd = "64";
				String value = "";
				String app_id = String
						.valueOf(mSharedPrefs
								.getLong(
										"long_push_notification_app_id",
										0));

				sendMQTTCommand(saved_token, unEncodeRegisterID, cmd, value,
						app_id);
				Log.i("PetCamRewardTone", "Helllo");
			}
		});

	}



	/**
	 * Runs GPRSAsynTask on the shared thread pool, so several taps can run in parallel. The five
	 * strings go in as one array in the order token, registration id, command, value, app id.
	 */
	private void sendMQTTCommand(String token, String unEncodeRegID,
			String cmd, String value, String appID) {
		GPRSAsynTask gprsAsynTask = new GPRSAsynTask(
				new IAsyncTaskCommonHandler() {
					@Override
					public void onPreExecute() {

					}

					@Override
					public void onPostExecute(Object data) {

						GPRSSendCommandResponse response = (GPRSSendCommandResponse) data;
						// Dismissed before the status is inspected, so every completed request
						// closes the dialog whatever the status.
						progressDialog.dismiss();
						// Only status 422 produces a dialog, titled with the camera name and
						// showing the server message, while the screen is still shown. Every other
						// status just closes the progress dialog.
						if (response.getStatus() == 422 && getActivity() != null) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
							LinearLayout lay = new LinearLayout(getActivity());
							lay.setOrientation(LinearLayout.VERTICAL);
							dialog.setTitle(selectedProfile.getProfile().getName());
							dialog.setMessage(response.getMessage());
							// The button's handler is empty; pressing it simply closes the dialog.
							dialog.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											

										}
								
									});
							dialog.show();
						}
					}

					@Override
					public void onCancelled() {

					}
				});

		// executeOnExecutor is used instead of execute so this task does not wait behind other
		// AsyncTasks on the serial executor.
		gprsAsynTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { token,
						unEncodeRegID, cmd, value, appID });

	}

}
