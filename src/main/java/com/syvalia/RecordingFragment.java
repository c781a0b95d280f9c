/*
 * Builds the camera controls under a video view: a mode button switching between video and photo,
 * a trigger button that starts or stops recording or takes a photo through MainActivity's video
 * view fragment, and a storage button choosing phone or camera storage. Each time the view is
 * created, a background task asks the device over HTTP whether its SD card has free space, and a
 * true answer reveals the storage icon. setDevice has to be called before the view is created, or
 * the task gets a null device and reports false. Other code pushes state in through setRecording
 * and updateRecordingTime, and onResume rebinds the listeners and redraws the icons for the
 * current orientation.
 */
package com.syvalia;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.AnalyticsController;
import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;
import com.calrizo.syvalia.ui.MainActivity;

import java.util.HashMap;

public class RecordingFragment extends Fragment {

	/**
	 * RECORD_OFF is video mode while idle, RECORD_ON is video mode during a recording, and
	 * SNAPSHOT is photo mode; the trigger's click handler acts on this value.
	 */
	private enum RecordMode {
		RECORD_ON, RECORD_OFF, SNAPSHOT;
	}

	private Activity activity;
	// Views
	private ImageView ivMode, ivTrigger, ivStorage;
	private TextView tvRecordingState;

	private RecordMode mRecordMode;
	private Resources resources;

	/**
	 * Set by setOrientation on each resume; it picks the portrait or landscape icons and whether
	 * the label shows hints.
	 */
	private boolean isPortrait = false;
	private boolean isRecording = false;
	/**
	 * Written only by the storage check's result, so it stays false and the storage icon stays
	 * hidden until the device answers with free space.
	 */
	private boolean canStoreToSD = false;
	/**
	 * Passed to setRecord on start and stop; flipped by the storage button only while not
	 * recording.
	 */
	private boolean isPhoneStorage = true;
	private Device device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recording_fragment, container,
				false);
		// Check if the camera can store videos onto the memory card
		final CheckCameraStorageCapabilitiesTask checkStorageCapabitiesTask = new CheckCameraStorageCapabilitiesTask();
		// The thread pool executor lets this blocking HTTP check run alongside other AsyncTasks
		// instead of queuing behind them on the serial executor.
		checkStorageCapabitiesTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, device);
		// The activity and resources are taken only while activity is still null; the views are
		// bound from each new view, so a view made again (back from the back stack) gets them.
		if (activity == null) {
			activity = getActivity();
			resources = activity.getResources();
		}
		ivMode = ((ImageView) view.findViewById(R.id.ivMode));
		ivStorage = ((ImageView) view.findViewById(R.id.ivStorage));
		// Hidden until the SD check returns true, because the camera storage option is meaningless
		// without a usable card.
		ivStorage.setVisibility(View.INVISIBLE);
		ivTrigger = (ImageView) view.findViewById(R.id.ivTrigger);
		tvRecordingState = (TextView) view
				.findViewById(R.id.tvRecordingState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListeners();
		// resources is set in onCreateView, which runs before onResume, so it is non-null here.
		setOrientation(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * MULTIPLY with the press color darkens the icon while it is touched; clearing the filter
	 * restores it on release.
	 */
	public void filterColor(ImageView v, boolean isTouched) {
		Drawable drawable = v.getDrawable();
		if (isTouched)
			drawable.setColorFilter(resources.getColor(R.color.pressColor),
					PorterDuff.Mode.MULTIPLY);
		else
			drawable.clearColorFilter();
		v.setImageDrawable(drawable);
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setDevice(Device d) {
		this.device = d;
	}

	public void setListeners() {
		ivMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggle between video record and snapshot
				if (mRecordMode == RecordMode.SNAPSHOT) {
					if (isRecording) {
						ivTrigger.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_video_stop));
						mRecordMode = RecordMode.RECORD_ON;
					} else {
						ivTrigger.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_video));
						mRecordMode = RecordMode.RECORD_OFF;
					}
					if (isPortrait) {
						if (!isRecording)
							tvRecordingState.setText(resources
									.getString(R.string.record_video));
						ivMode.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_pic_s));
					} else
						ivMode.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_pic_s_landscape));
				} else {
					ivTrigger.setImageDrawable(resources
							.getDrawable(R.drawable.camera_action_photo));
					mRecordMode = RecordMode.SNAPSHOT;
					if (isPortrait) {
						if (!isRecording)
							tvRecordingState.setText(resources
									.getString(R.string.take_photo));
						ivMode.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_video_s));
					} else
						ivMode.setImageDrawable(resources
								.getDrawable(R.drawable.camera_action_video_s_landscape));
				}
			}
		});

		ivTrigger.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking drops the pointer index bits so multi-touch actions still match DOWN and
				// UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					filterColor((ImageView) v, true);
					break;
				case MotionEvent.ACTION_UP:
					filterColor((ImageView) v, false);
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});

		ivTrigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays empty when a recording is stopped, so trackEvent is then sent with no
				// details.
				HashMap<String, String> analyticsInfo = new HashMap<String,String>();
				
				if (mRecordMode == RecordMode.RECORD_OFF) {
					if (!isRecording) {
						// Disabling the trigger and re-enabling it 250 ms later drops a quick
						// second tap that would otherwise start and stop at once.
						v.setEnabled(false);
						startRecording(analyticsInfo);
						enableTriggerButtonAfterDelay();
					}
				} else if (mRecordMode == RecordMode.RECORD_ON) {
					if (isRecording) {
						v.setEnabled(false);
						stopRecording();
						enableTriggerButtonAfterDelay();
						if (isPortrait) {
							tvRecordingState.setText(resources
									.getString(R.string.record_video));
						}
					}
				} else if (mRecordMode == RecordMode.SNAPSHOT) {
					analyticsInfo.put("Action", "Take photo");
					analyticsInfo.put("Location", "Local");
					((MainActivity) activity).getVideoViewFragment()
							.onSnap();
				}
				
				AnalyticsController.getInstance().trackEvent("Video Player", analyticsInfo);
			}
		});

		ivStorage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isRecording) {
					Toast.makeText(getActivity(),
							resources.getString(R.string.stop_recording_before_changing_location),Toast.LENGTH_SHORT).show();
				} else {
					// Same as negating the flag; the icon below is redrawn even when the toast
					// refused the change.
					isPhoneStorage = !isPhoneStorage ? true : false;
				}
				
				if (isPhoneStorage) {
					ivStorage.setImageResource(R.drawable.phone_storage);
				} else {
					ivStorage.setImageResource(R.drawable.cam_storage);
				}
			}

		});
	}

	private void enableTriggerButtonAfterDelay() {
		// Created on the UI thread, so the delayed runnable also runs there.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					ivTrigger.setEnabled(true);
				} catch (Exception e) {
					// The view may no longer be available
				}
			}
		}, 250);
	}
	
	
	
	/**
	 * Only stores the flag; the icons and mode follow it at the next setOrientation call, which
	 * onResume makes.
	 */
	public void setRecording(boolean isRec) {
		isRecording = isRec;
	}

	/**
	 * Rebuilds the mode from isRecording: RECORD_ON while recording, otherwise SNAPSHOT, so an
	 * idle video mode chosen earlier falls back to photo mode on resume.
	 */
	private void setOrientation(boolean isPortrait) {
		this.isPortrait = isPortrait;
		if (isPortrait) {
			tvRecordingState.setTextSize(30);
			if (isRecording) {
				ivMode.setImageResource(R.drawable.camera_action_pic_s);
				ivStorage.setVisibility(View.INVISIBLE);
				tvRecordingState.setTextColor(resources
						.getColor(R.color.timeColor));
				ivTrigger
						.setImageResource(R.drawable.camera_action_video_stop);
				mRecordMode = RecordMode.RECORD_ON;
			} else {
				ivMode.setImageResource(R.drawable.camera_action_video_s);
				tvRecordingState.setTextColor(resources
						.getColor(R.color.textColor));
				tvRecordingState.setText(resources.getString(R.string.take_photo));
				ivTrigger.setImageResource(R.drawable.camera_action_photo);
				mRecordMode = RecordMode.SNAPSHOT;
				if (canStoreToSD)
					ivStorage.setVisibility(View.VISIBLE);
			}
		} else {
			// In landscape the storage icon's visibility is left unchanged while recording, unlike
			// the portrait branch.
			tvRecordingState.setTextSize(14);
			if (isRecording) {
				ivMode.setImageResource(R.drawable.camera_action_pic_s_landscape);
				tvRecordingState.setTextColor(resources
						.getColor(R.color.timeColor));
				ivTrigger
						.setImageResource(R.drawable.camera_action_video_stop);
				mRecordMode = RecordMode.RECORD_ON;

			} else {
				ivMode.setImageResource(R.drawable.camera_action_video_s_landscape);
				tvRecordingState.setText("");
				tvRecordingState.setTextColor(resources
						.getColor(R.color.textColor));
				if (canStoreToSD)
					ivStorage.setVisibility(View.VISIBLE);
				ivTrigger.setImageResource(R.drawable.camera_action_photo);
				mRecordMode = RecordMode.SNAPSHOT;
			}

		}
	}

	private void startRecording(HashMap<String, String> analyticsInfo) {
		// The flag is set before setRecord so the video fragment receives true.
		isRecording = true;
		((MainActivity) activity).getVideoViewFragment().setRecord(isRecording,isPhoneStorage);
		ivStorage.setVisibility(View.INVISIBLE);
		ivTrigger.setImageResource(R.drawable.camera_action_video_stop);
		mRecordMode = RecordMode.RECORD_ON;
		tvRecordingState.setTextColor(resources.getColor(R.color.timeColor));
		
		// These entries fill the map the click handler passes to trackEvent after this returns;
		// Location is "Device" whatever isPhoneStorage holds.
		analyticsInfo.put("Action", "Record video");
		analyticsInfo.put("Location", "Device");
	}

	private void stopRecording() {
		isRecording = false;
		((MainActivity) activity).getVideoViewFragment().setRecord(isRecording,isPhoneStorage);
		// startRecording hid the storage icon in either orientation.
		if (canStoreToSD)
			ivStorage.setVisibility(View.VISIBLE);
		if (isPortrait) {
			ivMode.setImageResource(R.drawable.camera_action_pic_s);
		} else {
			ivMode.setImageResource(R.drawable.camera_action_pic_s_landscape);
		}
		ivTrigger.setImageResource(R.drawable.camera_action_video);
		mRecordMode = RecordMode.RECORD_OFF;
		tvRecordingState.setText("");
		tvRecordingState.setTextColor(resources.getColor(R.color.textColor));
	}

	/** Updates recording time */
	public void updateRecordingTime(final int time) {
		// The callback can arrive after the view is destroyed; skipping then avoids writing to a
		// detached TextView.
		if (getView() != null) {
			// time is in seconds, e.g. 3725 gives 1 hour, 2 minutes, 5 seconds and the text
			// "01:02:05"; hours are not capped at 24.
			int hours = time / 3600;
			int minutes = (time % 3600) / 60;
			int seconds = time % 60;
			String strTime = String.format("%02d:%02d:%02d", hours, minutes,
					seconds);
			tvRecordingState.setText(strTime);
		}
	}

	/** Checks if SD card has free space to record */
	private class CheckCameraStorageCapabilitiesTask extends
			AsyncTask<Device, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Device... args) {
			// Becomes true only if the reply starts with "sd_card_free" and has no "-1" anywhere
			// in it; a null device, missing IP or null reply all give false.
			boolean outcome = false;
			Device device = args[0];
			if (device != null) {
				if (device.getProfile().getDeviceLocation().getLocalIp() != null) {
					String device_address_port = device.getProfile()
							.getDeviceLocation().getLocalIp();

					String httpAddress = String.format("%1$s%2$s%3$s%4$s",
							"http://", device_address_port, "/?action=command&command=",
							"sd_card_free");

					// Blocks until the device replies, which is why this runs in doInBackground
					// and not on the UI thread.
					String sdCardResponse = HTTPRequestSendRecvTask
							.sendRequest_block_for_response(httpAddress);
					if (sdCardResponse != null) {
						if (sdCardResponse.startsWith("sd_card_free")
								&& !sdCardResponse.contains("-1")) {
							outcome = true;
						}
					}
				}
			}

			return outcome;
		}

		@Override
		protected void onPostExecute(final Boolean canStoreSD) {
			super.onPostExecute(canStoreSD);
			// onPostExecute already runs on the UI thread, so the runnable executes immediately;
			// activity was set in onCreateView before the task could finish.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					canStoreToSD = canStoreSD;
					// Skips the view updates if the views are not bound, while still recording
					// canStoreToSD for later setOrientation calls.
					if (ivMode != null) {
						if (canStoreToSD) {
							// Hide the external storage icon while recording
							// in portrait mode
							if ((mRecordMode == RecordMode.RECORD_ON)
									&& isPortrait) {
								ivStorage.setVisibility(View.INVISIBLE);
							} else {
								ivStorage.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
		}
	}
}
