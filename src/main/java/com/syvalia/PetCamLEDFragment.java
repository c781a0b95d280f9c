/*
 * Drives a camera's infrared toggle from one image button and manages a push-to-talk audio session
 * for the same device. setDevice must run first: it stores the device, builds the PCMRecorder with
 * a Handler that routes recorder status back into handleMessage, and reloads any saved relay
 * session. onStart then wires the button either to HTTP GETs against the camera's local address or
 * to commands on the device channel, switching currentStep between 0 and 4. The talkback path
 * chains background tasks (create, start and stop session) whose results land on the main thread
 * and update currentStep, the relay fields and the MBP_SETTINGS preferences, which together let a
 * relay session be reapplied later.
 */
package com.syvalia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import base.hubble.PublicDefineGlob;
import base.hubble.meapi.device.CreateTalkbackSessionResponse;
import base.hubble.meapi.device.CreateTalkbackSessionResponseData;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.PCMRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fragment with one toggle button that switches the camera with set_ir_on and set_ir_off. Local
 * cameras get HTTP on their local port and remote ones the device command channel. It also
 * carries the talkback session flow for PCMRecorder, whose status messages arrive through
 * handleMessage.
 */
public class PetCamLEDFragment extends Fragment implements Handler.Callback {

	/**
	 * Created in setDevice and null until then; the enabling paths dereference it without a check,
	 * so setDevice must have run first.
	 */
	private PCMRecorder pcmRecorder;
	/**
	 * Last result of startRecording, cleared on every disable; it gates the disabled toast, the
	 * connection-error handling and the 404 retry.
	 */
	private boolean talkback_enabled;
	/**
	 * Session values mirrored from MBP_SETTINGS; null strings and port -1 mean not known yet, and
	 * restore_previous_session_info applies them only when all five are known.
	 */
	private String savedRegId = null;
	private String sessionKey = null;
	private String streamId = null;
	private String relayServerIp = null;
	private int relayServerPort = -1;
	private Activity activity = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Button state shared by both touch listeners and the session flow: 0 is off and 4 is on for
	 * the toggle, while 1, 2 and 3 mark talkback recreating a session, session created and relay
	 * obtained.
	 */
	public int currentStep = 0; // Starts from 0
	private boolean isPortrait = false;
	/**
	 * Filled by setDevice; devicePort is also the port in every LED URL built in setupLocal.
	 */
	private Device selectedChannel;
	private String deviceIp;
	private int devicePort;
	private String httpPass;
	private int deviceAudioInPort;
	public boolean ledState = false;
	/**
	 * Last value read from the LEDSTATE preference in setupLocal: 0 off, 1 on, and the default 2
	 * when nothing has been saved.
	 */
	public int led_state = 0;
	
	/**
	 * Opened in setupLocal and reused by the local touch listener to save each new LED state.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	/**
	 * Inflates without attaching to the container, since the fragment manager adds the returned
	 * view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.talkback_fragment, container, false);
	}

	/**
	 * Read only by the message case that hides the talkback label, where false also makes it reset
	 * the button to the centred layout.
	 */
	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	/**
	 * Does nothing until setDevice has supplied a device. A local camera gets the HTTP toggle; a
	 * remote one first reloads any saved relay session into the recorder and then gets the
	 * command-channel toggle. getView() is dereferenced below, which holds because onCreateView
	 * returned a view.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (selectedChannel != null
				&& selectedChannel != null){
			PetcamPlayer parent = (PetcamPlayer) getParentFragment();
			if (PetcamPlayer.isInLocal(selectedChannel)) {
				setupLocal();
			} else {
				restore_previous_session_info();
				setupRemote();
			}

			// Shows the portrait label and hides the landscape one on every start, whatever the
			// current orientation.
			TextView txtTalkback = (TextView) getView().findViewById(
					R.id.textTalkback);
			TextView txtTalkbackLand = (TextView) getView().findViewById(
					R.id.textTalkback_land);
			if (txtTalkback != null)
				txtTalkback.setVisibility(View.VISIBLE);
			if (txtTalkbackLand != null)
				txtTalkbackLand.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Loads the five saved session values, then, only if all five are present, compares the saved
	 * registration id with the current device ignoring case. A match pushes relay address, port,
	 * key and stream into the recorder; a mismatch removes the saved values so a session stored
	 * for another camera is not applied. Without an activity the fields keep whatever they already
	 * held.
	 */
	private void restore_previous_session_info() {
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"MBP_SETTINGS", Context.MODE_PRIVATE);
			savedRegId = settings.getString(
					"string_talkback_camera_reg_id", null);
			relayServerIp = settings.getString(
					"string_talkback_relay_server_ip", null);
			relayServerPort = settings.getInt(
					"int_talkback_relay_server_port", -1);
			sessionKey = settings.getString(
					"string_talkback_session_key", null);
			streamId = settings.getString(
					"string_talkback_stream_id", null);
		}

		if (savedRegId != null && sessionKey != null && streamId != null
				&& relayServerIp != null && relayServerPort != -1) {
			// selectedChannel must be set here; both callers reach this only after setDevice
			// stored it.
			if (savedRegId.equalsIgnoreCase(selectedChannel.getProfile()
					.getRegistrationId())) {
				if (pcmRecorder != null) {
					pcmRecorder.setRelayAddr(relayServerIp);
					pcmRecorder.setRelayPort(relayServerPort);
					pcmRecorder.setSessionKey(sessionKey);
					pcmRecorder.setStreamId(streamId);
				}
			} else
				clearTalkbackSessionInfo();
		}
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	/**
	 * Switches between two button placements: with the landscape label shown the button sits below
	 * it and centred, otherwise it is only centred. Both views must exist in the layout, since
	 * neither is null-checked.
	 */
	private void settextupdatingShown(boolean flag) {
		if (getView() != null) {
			TextView textTalkbackLand = (TextView) getView().findViewById(
					R.id.textTalkback_land);
			ImageView btn = (ImageView) getView().findViewById(
					R.id.imgTalkback);
			if (flag) {
				textTalkbackLand.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.BELOW, R.id.textTalkback_land);
				p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				btn.setLayoutParams(p);
			} else {
				textTalkbackLand.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				btn.setLayoutParams(p);
			}
		}
	}

	/**
	 * Leaving the screen ends talkback. If a relay is known it is forgotten in memory and
	 * preferences and the server session is stopped with the current key and stream; resetting
	 * relayServerIp means a later relay request creates a new session. Recording and streaming are
	 * then stopped and audio unmuted.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (relayServerIp != null && relayServerPort != -1) {
			relayServerIp = null;
			relayServerPort = -1;
			clearTalkbackSessionInfo();
			stopTalkbackSession(sessionKey, streamId);
		}

		unlockOrientation();
		unmuteSpeaker();
		setTalkBackEnabled(false);
	}

	/**
	 * Keeps the host activity for the lifetime of the attachment; onDetach sets it back to null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	/**
	 * Must be called before onStart. The first local port is a string and must parse as an int, or
	 * Integer.parseInt throws NumberFormatException. The Handler binds to the calling thread's
	 * looper, so recorder messages reach handleMessage on that thread. For a device not reachable
	 * locally the saved relay session is reloaded straight into the new recorder.
	 */
	public void setDevice(Device s_channel) {
		selectedChannel = s_channel;
		deviceIp = selectedChannel.getProfile().getDeviceLocation()
				.getLocalIp();
		devicePort = Integer.parseInt(selectedChannel.getProfile()
				.getDeviceLocation().getLocalPort1());
		deviceAudioInPort = PublicDefineGlob.DEFAULT_AUDIO_PORT;
		httpPass = String.format("%s:%s", "camera", "000000");
		pcmRecorder = new PCMRecorder(deviceIp, devicePort,
				httpPass,
				deviceAudioInPort, new Handler(PetCamLEDFragment.this));
		if (selectedChannel != null
				&& selectedChannel != null
				&& !selectedChannel.isAvailableLocally()) {
			restore_previous_session_info();
		}
	}

	/**
	 * Restores the toggle from the LEDSTATE preference and re-sends the matching command so the
	 * camera agrees with the button. Example: a stored 1 sets currentStep 4, shows the pressed
	 * image and sends set_ir_on; with nothing stored the default 2 matches neither branch, so no
	 * request goes out and currentStep keeps its value.
	 */
	private void setupLocal() {
		updateStepInitialLayout();
		// Camera is in local
		ImageView btn = (ImageView) getView().findViewById(
				R.id.imgTalkback);
		if (btn != null) {
			pref = getActivity().getSharedPreferences("LEDSTATE", Context.MODE_PRIVATE);
			editor = pref.edit();
			led_state = pref.getInt("ledstate", 2);
			if (led_state == 0) {
				setCurrentStep(0);
				currentStep = 0;
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.petcam_camera_action_ir));
				unlockOrientation();
				// webrequest sends in the background and does not wait for the reply.
				webrequest("http://"
						+ selectedChannel.getProfile().getDeviceLocation()
								.getLocalIp()
						+ ":" + devicePort + "/?action=command&command=set_ir_off");
			} else if (led_state == 1) {
				setCurrentStep(4);
				currentStep = 4;
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.petcam_camera_action_ir_pressed));
				lockOrientation();
				webrequest("http://"
								+ selectedChannel.getProfile()
										.getDeviceLocation().getLocalIp()
								+ ":" + devicePort + "/?action=command&command=set_ir_on");

			}
			// Every event is consumed, but only ACTION_DOWN toggles. From step 0 it turns the LED
			// on and saves 1, from step 4 it turns it off and saves 0, and any other step is
			// ignored, so a press during talkback setup (steps 1 to 3) does nothing.
			btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						return true;
					case MotionEvent.ACTION_DOWN:
						switch (getCurrentStep()) {
						case 0:
							setCurrentStep(4);
							currentStep = 4;
							btn.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.petcam_camera_action_ir_pressed));
							lockOrientation();
							webrequest("http://"
									+ selectedChannel.getProfile()
											.getDeviceLocation()
											.getLocalIp()
									+ ":" + devicePort + "/?action=command&command=set_ir_on");
							// commit writes before returning, so the next setupLocal reads this
							// value.
							editor.putInt("ledstate", 1);
							editor.commit();
							break;
						case 4:
							setCurrentStep(0);
							currentStep = 0;
							btn.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.petcam_camera_action_ir));
							unlockOrientation();
							webrequest("http://"
									+ selectedChannel.getProfile()
											.getDeviceLocation()
											.getLocalIp()
									+ ":" + devicePort + "/?action=command&command=set_ir_off");
							editor.putInt("ledstate", 0);
							editor.commit();
							break;
						default:
						}
						return true;
					}
					return true;
				}
			});
		}
	}

	/**
	 * Same toggle as the local path, but set_ir_on and set_ir_off go over the device command
	 * channel and the state is not saved, so the button starts from whatever currentStep holds
	 * when the view is set up.
	 */
	private void setupRemote() {
		updateStepInitialLayout();
		// Camera is in remote
		ImageView btn = (ImageView) getView().findViewById(
				R.id.imgTalkback);
		if (btn != null) {
			btn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_UP:
						return true;
					case MotionEvent.ACTION_DOWN:

						switch (getCurrentStep()) {
						case 0:
							setCurrentStep(4);
							currentStep = 4;
							btn.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.petcam_camera_action_ir_pressed));
							lockOrientation();
							selectedChannel
									.sendCommandGetSuccess("set_ir_on", null,
											null);
							break;
						case 4:
							setCurrentStep(0);
							currentStep = 0;
							btn.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.petcam_camera_action_ir));
							unlockOrientation();
							selectedChannel
									.sendCommandGetSuccess("set_ir_off", null,
											null);
							break;
						default:
						}
						return true;

					}
					return true;
				}
			});
		}
	}

	/**
	 * Sends the request in the background, in the order of the calls, and returns at once: the
	 * calling (main) thread does not wait for the camera.
	 */
	private void webrequest(String url) {
		new RequestTask().execute(url);
	}

	/**
	 * Redraws the idle button from currentStep: 0 gives the normal image, 4 the pressed one, and
	 * any other value leaves the image as it was. The label text is set only when both the label
	 * and the button were found.
	 */
	private void updateStepInitialLayout() {
		if (getView() != null) {
			ImageView btn = (ImageView) getView().findViewById(
					R.id.imgTalkback);
			TextView txtTalkback = (TextView) getView().findViewById(
					R.id.textTalkback);
			TextView textTalkbackLand = (TextView) getView().findViewById(
					R.id.textTalkback_land);

			if (btn != null) {
				if (getCurrentStep() == 0) {
					btn.setImageDrawable(getResources().getDrawable(
							R.drawable.petcam_camera_action_ir));
				} else if (getCurrentStep() == 4) {
					btn.setImageDrawable(getResources().getDrawable(
							R.drawable.petcam_camera_action_ir_pressed));
				}
			}

			if (txtTalkback != null) {
				if (btn != null) {
					txtTalkback.setText("Torch");
					txtTalkback.setVisibility(View.VISIBLE);
				}
			} else {
				Log.i("TalkbackFragment", "Get view is null");
			}
		}
	}

	/**
	 * Used once streaming has started; unlike the initial layout it always shows the normal image,
	 * whatever currentStep holds.
	 */
	private void updateStepListeningLayout() {
		if (getView() != null) {
			ImageView btn = (ImageView) getView().findViewById(
					R.id.imgTalkback);
			TextView txtTalkback = (TextView) getView().findViewById(
					R.id.textTalkback);
			TextView textTalkbackLand = (TextView) getView().findViewById(
					R.id.textTalkback_land);

			if (btn != null) {
				if (btn != null)
					btn.setImageDrawable(getResources().getDrawable(
							R.drawable.petcam_camera_action_ir));
				if (txtTalkback != null) {
					txtTalkback.setText("Torch");
					txtTalkback.setVisibility(View.VISIBLE);
				}
			} else {
				Log.i("TalkbackFragment", "Get view is null");
			}
		}
	}

	/**
	 * Removes all five session keys in one commit; the portal token stored in the same preferences
	 * file is left in place.
	 */
	private void clearTalkbackSessionInfo() {
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"MBP_SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("string_talkback_camera_reg_id");
			editor.remove("string_talkback_relay_server_ip");
			editor.remove("int_talkback_relay_server_port");
			editor.remove("string_talkback_session_key");
			editor.remove("string_talkback_stream_id");
			editor.commit();
		}
	}

	/**
	 * Writes only known values, skipping null strings and port -1, so the two calls in the session
	 * flow add up: the create step stores id, key and stream, and the start step adds address and
	 * port. Because restore needs all five, a session saved only after the create step is not
	 * reapplied.
	 */
	private void storeTalkbackSessionInfo(String regId, String sessionKey,
			String streamId, String relayServerIp, int relayServerPort) {
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(
					"MBP_SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if (regId != null)
				editor.putString("string_talkback_camera_reg_id", regId);
			if (relayServerIp != null)
				editor.putString("string_talkback_relay_server_ip",
						relayServerIp);
			if (relayServerPort != -1)
				editor.putInt("int_talkback_relay_server_port",
						relayServerPort);
			if (sessionKey != null)
				editor.putString("string_talkback_session_key", sessionKey);
			if (streamId != null)
				editor.putString("string_talkback_stream_id", streamId);
			editor.commit();
		}
	}

	/**
	 * Mutes the notification and music streams; unmuteSpeaker reverses both.
	 */
	private void muteSpeaker() {
		if (getActivity() != null) {
			AudioManager audioManager = (AudioManager) getActivity()
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
	}

	private void unmuteSpeaker() {
		if (getActivity() != null) {
			AudioManager audioManager = (AudioManager) getActivity()
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	private void lockOrientation() {
		String phoneModel = Build.MODEL;
		if (phoneModel.equals("MBP1000")
				|| phoneModel.equals("Home Phone MBP2000")) {
		} else if (getActivity() != null) {
		}
	}

	/**
	 * On the two listed models the orientation is left alone; elsewhere the activity goes back to
	 * following the sensor.
	 */
	private void unlockOrientation() {
		String phoneModel = Build.MODEL;
		if (phoneModel.equals("MBP1000")
				|| phoneModel.equals("Home Phone MBP2000")) {
		} else if (getActivity() != null) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Starts or stops capture without streaming. Enabling runs on the UI thread: it sets local
	 * mode from the device, starts recording and shows a toast if that fails. Called from the main
	 * thread, the block runs at once and its result is returned; from another thread it is queued
	 * and the previous flag is returned. Disabling stops and releases the recorder, with no toast.
	 */
	private boolean setTalkBackEnabledWithoutStreaming(boolean enabled) {
		if (enabled) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (selectedChannel != null
							&& selectedChannel != null) {
						pcmRecorder.setLocalMode(selectedChannel
								.isAvailableLocally());
					}
					talkback_enabled = pcmRecorder.startRecording();
										
					if (!talkback_enabled) {
						String s = "<big>" + getResources().getString(R.string.EntryActivity_ptt_2) + "</big>";
						Spanned msg = Html.fromHtml(s);
						Toast.makeText((getActivity()),msg,Toast.LENGTH_LONG).show();

					}
				}
			});
		} else {
			if (pcmRecorder != null) {
				pcmRecorder.stopRecording();
				pcmRecorder.releaseRecorder();
			}
			talkback_enabled = false;
		}
		return talkback_enabled;
	}

	/**
	 * Full talkback switch. Enabling works like the variant above but also starts streaming when
	 * recording succeeded. Disabling stops recording and streaming without releasing the recorder
	 * and shows the disabled toast only if talkback had been on, so repeated disables stay silent.
	 */
	private boolean setTalkBackEnabled(boolean enabled) {
		if (enabled) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
				
					if (selectedChannel != null
							&& selectedChannel != null) {
						pcmRecorder.setLocalMode(selectedChannel
								.isAvailableLocally());
					}
					talkback_enabled = pcmRecorder.startRecording();
										
					if (!talkback_enabled) {
						String s = "<big>" + getResources().getString(R.string.EntryActivity_ptt_2) + "</big>";
						Spanned msg = Html.fromHtml(s);
						Toast.makeText((getActivity()),msg,Toast.LENGTH_LONG).show();
					} else {
						pcmRecorder.startStreaming();						
					}


				}
			});
		} else {
			if (pcmRecorder != null) {
				pcmRecorder.stopRecording();
				pcmRecorder.stopStreaming();
			}
			if (talkback_enabled) {

				showDisabledToast();
			}
			talkback_enabled = false;
		}

		return talkback_enabled;
	}

	/**
	 * Posts the toast to the UI thread so it can be called from any thread; nothing is shown once
	 * the fragment has lost its activity.
	 */
	private void showDisabledToast() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.talkback_disabled),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showEnabledToast() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.talkback_enabled), Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/**
	 * Reacts to status codes the recorder sends through the Handler built in setDevice. View work
	 * is posted to the view so it runs on the UI thread, and cases check for a view or activity
	 * first because messages can arrive after the fragment is gone. Returning false lets the
	 * Handler run its own handleMessage as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		// Shows the pressed image, unmutes, and stops and releases the recorder without the
		// disabled toast.
		case -889274643:

			if (getView() != null) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						ImageView btn = (ImageView) getView().findViewById(
								R.id.imgTalkback);
						if (btn != null)
							btn.setImageDrawable(getResources().getDrawable(
									R.drawable.petcam_camera_action_ir_pressed));
						TextView txtTalkback = (TextView) getView()
								.findViewById(R.id.textTalkback);

						TextView txtTalkbackLand = (TextView) getView()
								.findViewById(R.id.textTalkback_land);

					}

				});
			}
			unmuteSpeaker();
			setTalkBackEnabledWithoutStreaming(false);
			break;

		// Streaming has started directly; the button moves to step 4 and the enabled toast is
		// shown, as for the relay case below.
		case PCMRecorder.MSG_STREAMING_LOCAL:
			currentStep = 4;
			showEnabledToast();
			updateStepListeningLayout();
			break;

		case PCMRecorder.MSG_STREAMING_RELAY:
			currentStep = 4;
			showEnabledToast();
			updateStepListeningLayout();
			break;

		// Posts locking, muting, the normal image and hiding the label, then starts recording
		// without streaming; in landscape the landscape label is also hidden and the button
		// re-centred.
		case -559038738:
			if (getView() != null) {
				getView().post(new Runnable() {

					@Override
					public void run() {
						lockOrientation();
						muteSpeaker();

						ImageView btn = (ImageView) getView().findViewById(
								R.id.imgTalkback);
						if (btn != null)
							btn.setImageDrawable(getResources().getDrawable(
									R.drawable.petcam_camera_action_ir));
						TextView txtTalkback = (TextView) getView()
								.findViewById(R.id.textTalkback);

						TextView txtTalkbackLand = (TextView) getView()
								.findViewById(R.id.textTalkback_land);

						if (txtTalkback != null)
							txtTalkback.setVisibility(View.INVISIBLE);
						// Hide the updating layout
						if (!isPortrait && txtTalkbackLand != null)
							settextupdatingShown(false);

					}
				});
			}
			// On the main thread this starts recording before the posted block mutes the speaker,
			// because runOnUiThread runs at once while post is queued.
			setTalkBackEnabledWithoutStreaming(true);
			break;

		// The relay went away: the address and port are forgotten in memory, in the recorder and
		// in preferences, while key and stream are kept for the stop request; the idle button is
		// then redrawn. The next relay request creates a new session because relayServerIp is now
		// null.
		case PCMRecorder.MSG_RELAY_LOST:
			currentStep = 0;
			relayServerIp = null;
			relayServerPort = -1;
			if (pcmRecorder != null) {
				pcmRecorder.setRelayAddr(relayServerIp);
				pcmRecorder.setRelayPort(relayServerPort);
				pcmRecorder.setSessionKey(sessionKey);
				pcmRecorder.setStreamId(streamId);
			}

			clearTalkbackSessionInfo();
			stopTalkbackSession(sessionKey, streamId);

			// Start Over
			updateStepInitialLayout();
			break;

		// Returns the button to the idle step without touching the recorder.
		case -559038742:
			currentStep = 0;
			updateStepInitialLayout();
			break;

		// Stops everything: pressed image, dismissing and clearing a showing progress dialog,
		// orientation unlocked, audio unmuted and talkback disabled with its toast if it was on.
		case -889274641:

			String phoneModel = android.os.Build.MODEL;
			if (getView() != null) {
				getView().post(new Runnable() {
					@Override
					public void run() {
						ImageView btn = (ImageView) getView().findViewById(
								R.id.imgTalkback);
						if (btn != null)
							btn.setImageDrawable(getResources().getDrawable(
									R.drawable.petcam_camera_action_ir_pressed));
						TextView txtTalkback = (TextView) getView()
								.findViewById(R.id.textTalkback);
						TextView txtTalkbackLand = (TextView) getView()
								.findViewById(R.id.textTalkback_land);

						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}

					}
				});
			}

			unlockOrientation();
			unmuteSpeaker();
			setTalkBackEnabled(false);
			break;
		// For a remote device without a known relay, a new session is requested with the saved
		// portal token, which is null if none was saved; otherwise the recorder streams straight
		// away, locally or to the relay already set in it. Nothing happens once the activity is
		// gone.
		case PCMRecorder.MSG_NEED_RELAY_SESSION:
			if (getActivity() != null) {
				if (selectedChannel != null
						&& selectedChannel != null
						&& !selectedChannel.isAvailableLocally()
						&& (relayServerIp == null || relayServerPort == -1)) {
					SharedPreferences settings = getActivity()
							.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
					String saved_token = settings.getString(
							"string_PortalToken", null);
					createTalkbackSession(saved_token, selectedChannel
							.getProfile().getRegistrationId());
				} else {
					pcmRecorder.startStreaming();
				}
			}
			break;
		// Acts only while talkback is on: it is disabled, which shows the disabled toast, and a
		// connection-error toast follows.
		case PCMRecorder.MSG_CONNECTION_ERROR:
			if (talkback_enabled) {
				setTalkBackEnabled(false);
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									getActivity(),
									getResources().getString(
											R.string.EntryActivity_ptt_1),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Runs on the shared thread pool rather than the serial executor used by webrequest, so it
	 * does not queue behind pending LED requests.
	 */
	private void createTalkbackSession(String saved_token, String regId) {
		CreateTalkBackSessionTask createTalkBackTask = new CreateTalkBackSessionTask();
		createTalkBackTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, saved_token,
				regId);
	}

	private void startTalkbackSession(String sessionKey, String streamId) {
		StartTalkBackSessionTask startTalkBackTask = new StartTalkBackSessionTask();
		startTalkBackTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, sessionKey,
				streamId);
	}

	/**
	 * Step 2: keeps the new key and stream, records which camera they belong to, saves them
	 * without a relay yet and moves on to the start request. Full chain: create succeeds (step 2),
	 * start succeeds (step 3, relay set, streaming begins), then the relay streaming message
	 * brings the button to step 4.
	 */
	private void createTalkbackSessionSuccess(String sessionKey, String streamId) {
		this.sessionKey = sessionKey;
		this.streamId = streamId;

		currentStep = 2;
		savedRegId = selectedChannel.getProfile().getRegistrationId();

		// For resuming purposes
		storeTalkbackSessionInfo(savedRegId, sessionKey, streamId, null, -1);

		startTalkbackSession(sessionKey, streamId);
	}

	/**
	 * Any failure, including -1 from a network error, ends with the idle layout, orientation
	 * unlocked, audio unmuted and talkback off.
	 */
	private void createTalkbackSessionFailed(int error_code, String error_desc) {
		switch (error_code) {
		case 422:
			// Stop the known session and forget it instead of starting one
			stopTalkbackSession(sessionKey, streamId);
			clearTalkbackSessionInfo();
			break;
		default:
		}

		currentStep = 0;
		updateStepInitialLayout();
		unlockOrientation();
		unmuteSpeaker();
		setTalkBackEnabled(false);
	}

	/**
	 * Step 3: saves the relay for resuming, then hands relay, key and stream to the recorder
	 * before streaming starts, so it has every value it needs at that point.
	 */
	private void startTalkbackSessionSuccess(String relayServerIp,
			int relayServerPort) {
		currentStep = 3;

		// For resuming purposes
		storeTalkbackSessionInfo(null, null, null, relayServerIp,
				relayServerPort);

		this.relayServerIp = relayServerIp;
		this.relayServerPort = relayServerPort;

		if (pcmRecorder != null) {
			pcmRecorder.setRelayAddr(relayServerIp);
			pcmRecorder.setRelayPort(relayServerPort);
			pcmRecorder.setSessionKey(sessionKey);
			pcmRecorder.setStreamId(streamId);
			pcmRecorder.startStreaming();
		}
	}

	/**
	 * A 404 from the start request while talkback is on asks for a fresh session: step 1 and a new
	 * create request; a 404 while talkback is off changes nothing. Every other code, including -1
	 * when the HTTP reply was not 200 or the request failed, resets like
	 * createTalkbackSessionFailed but without its 422 handling.
	 */
	private void startTalkbackSessionFailed(int error_code, String error_desc) {
		switch (error_code) {
		case 404:
			if (talkback_enabled) {
				currentStep = 1;
				SharedPreferences settings = getActivity()
						.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
				String saved_token = settings.getString(
						"string_PortalToken", null);
				createTalkbackSession(saved_token, selectedChannel
						.getProfile().getRegistrationId());
			}
			break;
		default:
			currentStep = 0;
			updateStepInitialLayout();
			unlockOrientation();
			unmuteSpeaker();
			setTalkBackEnabled(false);
		}
	}

	/**
	 * Fire and forget; both callbacks below ignore the outcome.
	 */
	private void stopTalkbackSession(String sessionKey, String streamId) {
		StopTalkBackSessionTask stopTalkBackTask = new StopTalkBackSessionTask();
		stopTalkBackTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, sessionKey,
				streamId);
	}

	private void stopTalkbackSessionSuccess() {
		// Do nothing.
	}

	private void stopTalkbackSessionFailed(int error_code, String error_desc) {
		// Do nothing.
	}

	/**
	 * Plain GET with 5 second connect and read timeouts. On HTTP 200 the body is read line by line
	 * and joined without line breaks; any other status or any exception gives null.
	 */
	private class RequestTask extends AsyncTask<String, String, String> {

		private String response;

		public RequestTask() {

		}

		@Override
		protected String doInBackground(String... url) {

			int timeoutSocket = 5000;
			int timeoutConnection = 5000;

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);

			HttpGet httpget = new HttpGet(url[0]);
			String responseString = null;
			try {
				HttpResponse getResponse = client.execute(httpget);
				int statusCode = getResponse.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					StringBuilder output = new StringBuilder();
					HttpEntity getResponseEntity = getResponse.getEntity();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(
									getResponseEntity.getContent()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						output.append(line);
					}
					return output.toString();

				} else {
					responseString = null;
				}
			} catch (Exception e) {
				responseString = null;
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread and keeps the body in response.
			response = result;
		}
	}

	/**
	 * Calls the session API in the background and keeps the outcome in its own fields for
	 * onPostExecute. Success (1) needs status 200 and a data object. Otherwise error_code holds
	 * the status, or -1 if the call threw IOException or returned null, and error_desc the message
	 * for non-200 replies; status 200 without data fails with code 200 and takes the default
	 * branch.
	 */
	class CreateTalkBackSessionTask extends
			AsyncTask<String, String, Integer> {
		private String sessionKey = null;
		private String streamId = null;

		private String accessToken = null;
		private String regId = null;

		private String error_desc = null;
		private int error_code = -1;

		@Override
		protected Integer doInBackground(String... params) {

			accessToken = params[0];
			regId = params[1];

			int ret = -1;

			try {
				CreateTalkbackSessionResponse createTalkBackRes = base.hubble.meapi.Device
						.createTalkbackSession(accessToken, regId);

				if (createTalkBackRes != null) {
					error_code = createTalkBackRes.getStatus();
					if (error_code == 200) {
						CreateTalkbackSessionResponseData createTalkBackResData = createTalkBackRes
								.getData();
						if (createTalkBackResData != null) {
							ret = 1;
							sessionKey = createTalkBackResData.getSession_key();
							streamId = createTalkBackResData.getStream_id();
						}
					} else {
						error_desc = createTalkBackRes.getMessage();
					}
				}
			} catch (IOException ex) {

			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Back on the main thread, so the outer callbacks may touch views and preferences.
			if (result.intValue() == 1) {
				createTalkbackSessionSuccess(sessionKey, streamId);
			} else {
				createTalkbackSessionFailed(error_code, error_desc);
			}
		}
	}

	/**
	 * POSTs to start_talk_back with key and stream in the query string and parses the first reply
	 * line as JSON. Only an HTTP 200 whose JSON status is also 200 gives 1 and the relay.
	 * Malformed JSON, a non-200 HTTP reply or an IOException leave error_code -1 unless the JSON
	 * status was already read.
	 */
	class StartTalkBackSessionTask extends
			AsyncTask<String, String, Integer> {
		private String relayServerIp = null;
		private int relayServerPort = -1;

		private String sessionKey = null;
		private String streamId = null;

		private Gson gson = new Gson();
		private String error_desc = null;
		private int error_code = -1;

		@Override
		protected Integer doInBackground(String... params) {
			sessionKey = params[0];
			streamId = params[1];

			String usr = "";
			String pwd = "";

			String mpAuth = String.format("%s:%s", usr, pwd);

			/** Append the 'session_key' and 'stream_id' to the URL */
			int ret = -1;
			String http_cmd = "https://" + "talkback-server.example"
					+ "/" + "devices" + "/" + "start_talk_back" + "?"
					+ "session_key" + "=" + sessionKey + "&" + "stream_id"
					+ "=" + streamId;
			try {
				URL url = new URL(http_cmd);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");

				conn.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				/** 10 sec. max */
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				if (conn.getResponseCode() == 200) {
					DataInputStream inputStream = new DataInputStream(
							new BufferedInputStream(conn.getInputStream(),
									4096));
					// Only the first line is read, so the whole JSON reply has to arrive on one
					// line.
					String response_str = inputStream.readLine();

					try {
						StartTalkBackResponse startTbRes = gson.fromJson(
								response_str, StartTalkBackResponse.class);
						if (startTbRes != null) {
							error_code = startTbRes.getStatus();
							if (error_code == 200) {
								ret = 1;
								relayServerIp = startTbRes
										.getRelay_server_ip();
								relayServerPort = startTbRes
										.getRelay_server_port();
							} else {
								error_desc = startTbRes.getMessage();
							}
						}
					} catch (JsonSyntaxException e) {

					}
				}
			} catch (IOException e) {

			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.intValue() == 1) {
				startTalkbackSessionSuccess(relayServerIp, relayServerPort);
			} else {
				startTalkbackSessionFailed(error_code, error_desc);
			}
		}

		/**
		 * Gson fills these private fields by name through reflection, so the reply keys must be
		 * status, message, relayServerIp and relayServerPort.
		 */
		private class StartTalkBackResponse {
			private int status;
			private String message;

			private String relayServerIp;
			private int relayServerPort;

			public int getStatus() {
				return status;
			}

			public String getMessage() {
				return message;
			}

			public String getRelay_server_ip() {
				return relayServerIp;
			}

			public int getRelay_server_port() {
				return relayServerPort;
			}
		}
	}

	/**
	 * Success needs only HTTP 200; the body is not parsed. error_desc stays null, so the failure
	 * callback gets null with the HTTP status or -1.
	 */
	class StopTalkBackSessionTask extends
			AsyncTask<String, String, Integer> {
		private String sessionKey = null;
		private String streamId = null;

		private String error_desc = null;
		private int error_code = -1;
		private Gson gson = new Gson();

		@Override
		protected Integer doInBackground(String... params) {
			sessionKey = params[0];
			streamId = params[1];

			String usr = "";
			String pwd = "";

			String mpAuth = String.format("%s:%s", usr, pwd);

			/** Append the 'session_key' and 'stream_id' to the URL */
			int ret = -1;
			String http_cmd = "https://" + "talkback-server.example"
					+ "/" + "devices" + "/" + "stop_talk_back" + "?"
					+ "session_key" + "=" + sessionKey + "&" + "stream_id"
					+ "=" + streamId;
			try {
				URL url = new URL(http_cmd);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");

				conn.addRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				/** 10 sec. max */
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				error_code = conn.getResponseCode();
				if (error_code == 200) {
					ret = 1;

					DataInputStream inputStream = new DataInputStream(
							new BufferedInputStream(conn.getInputStream(),
									4096));
				}
			} catch (IOException e) {

			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result.intValue() == 1) {
				stopTalkbackSessionSuccess();
			} else {
				stopTalkbackSessionFailed(error_code, error_desc);
			}
		}
	}
	
}
