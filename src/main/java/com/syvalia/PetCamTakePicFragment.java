/*
 * Screen that lets the user take a snapshot on a pet camera and hear a shutter sound. Each
 * onResume calls setupRecording, which finds the views, sets the label and trigger layout for the
 * current orientation, starts a background SD-card check, and attaches one of two click handlers
 * to the large trigger. setupLocalRemote sends the command over HTTP to the camera's local address
 * or through the Device object. setupGPRS sends it through GPRSAsynTask and reports the result in
 * a dialog. onAttach and setDevice must run before onResume, and onStart must run before any GPRS
 * click, because those calls fill the fields the later steps read.
 */
package com.syvalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.meapi.device.GPRSAsynTask;
import base.hubble.meapi.device.GPRSSendCommandResponse;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.ButtonTouchListener;

public class PetCamTakePicFragment extends Fragment {

	/**
	 * Created in onStart, shown by the GPRS click handler and dismissed in that command's
	 * onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stored by onAttach; onCreateView and setupRecording read it, so both rely on the fragment
	 * already being attached.
	 */
	private Activity activity;
	private Device selectedProfile;
	private String deviceIp;
    /**
     * Local HTTP port parsed by setDevice and appended to the camera IP when the take_photo URL is
     * built.
     */
    private int devicePort;
    private String httpPass;
    private boolean isRecordNotSnapshot = false;
    /**
     * When true, setupRecording shows the landscape time label even in portrait.
     */
    private boolean isRecording = false;

    /**
     * Cached result of the last isPortrait() call, or whatever setPortrait last stored.
     */
    private boolean isPortrait = true;

	private boolean isPhoneStorage = true;
	private boolean canStoreToSD = false;	

	SharedPreferences mSharedPrefs;
	private TextView tvCaptureMode;
	private TextView tvPortraitRecordingTime;
	private TextView tvLandscapeRecordingTime;
	private ImageView imgLarge;
	private ImageView imgRecordStatus;

	/** Releases each shutter sound's player once it has played. */
	private final MediaPlayer.OnCompletionListener releaseShutter = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	private int time = 0;
	private boolean interrupt = false;
    
    /**
     * Rotations 0 and 180 count as portrait, and 90 and 270 as landscape; the result is also
     * written to the field as a side effect.
     */
    public boolean isPortrait() {
    	int rotation = activity.getWindow().getWindowManager().getDefaultDisplay().
    			getRotation();
        isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    	return isPortrait;
    }
    
    public void setPortrait(boolean isPortrait) {
        this.isPortrait = isPortrait;
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// The same preferences file supplies the portal token and app id read by the GPRS click
		// handler.
		mSharedPrefs = activity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
		return inflater.inflate(R.layout.petcam_record_fragment, container, false);
	}
	
	/**
	 * Must be called before onResume, since setupRecording dereferences selectedProfile. A null
	 * port, or the literal text "null", falls back to 8080, so "null" gives 8080 and "81" gives
	 * 81. A port that is not numeric makes parseInt throw NumberFormatException.
	 */
	public void setDevice(Device selectedProfile) {
		this.selectedProfile = selectedProfile;
		deviceIp = selectedProfile.getProfile().getDeviceLocation().getLocalIp();
        String port = selectedProfile.getProfile().getDeviceLocation().getLocalPort1();
        if (port == null || port.equals("null")) {
            port = "8080";
        }
        devicePort = Integer.parseInt(port);
        httpPass = String.format("%s:%s", "camera", "000000");
	}
	
	public void setIsRecordNotSnapshot(boolean recOrSnap) {
		isRecordNotSnapshot = recOrSnap;
	}

	public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public void onStart() {
		super.onStart();
			
		// The dialog is rebuilt on every start and cannot be cancelled, so it stays up until
		// onPostExecute dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Sending Command...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the trigger's click handler is re-chosen for whatever network
		// the phone is on at that moment.
		setupRecording();
	}

	/**
	 * Does nothing until the view exists. With show true it sets the label to the record text and
	 * places the trigger below that label; with false it centres the trigger alone.
	 */
	private void setTextRecordingShown(boolean show) {
		
		if (getView() != null) {
			TextView tvPortraitRecordingTime = (TextView) getView()
					.findViewById(R.id.petcamRecordingFragment_tvPortraitRecordingTime);
			ImageView ivLargeTrigger = (ImageView) getView()
					.findViewById(R.id.petcamRecordingFragment_largeTrigger);
			
			if (show) {
				
				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				tvPortraitRecordingTime.setText(getString(R.string.record_video));
				params.addRule(RelativeLayout.BELOW, R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivLargeTrigger.setLayoutParams(params);
				
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else {
				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ivLargeTrigger.setLayoutParams(params);
				
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
		}
	}	
	
	/**
	 * Same layout switch as setTextRecordingShown, but with show true the label gets the
	 * take-photo text.
	 */
	private void setTextSnapshotShown(boolean show) {
		
		if (getView() != null) {
			TextView tvPortraitRecordingTime = (TextView) getView()
					.findViewById(R.id.petcamRecordingFragment_tvPortraitRecordingTime);
			ImageView imgLarge = (ImageView) getView()
					.findViewById(R.id.petcamRecordingFragment_largeTrigger);
			ImageView view = (ImageView) getView()
					.findViewById(R.id.petcamRecordingFragment_recordStatus);
			
			if (show) {
				
				tvPortraitRecordingTime.setText(getString(R.string.take_photo));

				RelativeLayout.LayoutParams params = null;
				params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				params.addRule(RelativeLayout.BELOW,
						R.id.petcamRecordingFragment_tvPortraitRecordingTime);

				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);
				
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, 
						R.id.petcamRecordingFragment_tvPortraitRecordingTime);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			else {
				RelativeLayout.LayoutParams params;
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				imgLarge.setLayoutParams(params);
				
				params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
			
		}
	}
	
	/**
	 * Returns silently when the view has not been created, so no click handler is attached in that
	 * case.
	 */
	private void setupRecording() {
		if (getView() != null) {

			//Check for Storage Capabilities on camera.
			new CheckCameraStorageCapabilitiesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedProfile);

			imgLarge = (ImageView) getView().findViewById(R.id.petcamRecordingFragment_largeTrigger);
			// Looked up through the activity rather than this fragment's view, so it searches the
			// whole window hierarchy.
			imgRecordStatus = (ImageView) activity.findViewById(R.id.petcamRecordingFragment_recordStatus);

			imgLarge.setOnTouchListener(new ButtonTouchListener(activity.getResources().getDrawable(R.drawable.petcam_camera_action_photo),
					activity.getResources().getDrawable(R.drawable.petcam_camera_action_photo_pressed)));


			tvCaptureMode = (TextView) getView().findViewById(R.id.petcamRecordingFragment_tvCaptureMode);

			tvPortraitRecordingTime = (TextView) getView().findViewById(R.id.petcamRecordingFragment_tvPortraitRecordingTime);

			//Recording time shown in landscape only
			tvLandscapeRecordingTime = (TextView) getView().findViewById(R.id.petcamRecordingFragment_tvLandscapeRecording_time);

			tvCaptureMode.setText(getResources().getString(R.string.record_video));
			tvCaptureMode.setTextColor(getResources().getColor(R.color.textColor));
			tvCaptureMode.setVisibility(View.VISIBLE);

			if (!isPortrait()) {
				tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
			}
			else {
				tvLandscapeRecordingTime.setVisibility(View.GONE);
			}

			// Replaces the touch listener set above; a view holds only one touch listener, so this
			// later assignment is the one in effect.
			imgLarge.setOnTouchListener(new ButtonTouchListener(activity.getResources().
					getDrawable(R.drawable.petcam_camera_action_photo),
					activity.getResources().getDrawable(R.drawable.petcam_camera_action_photo_pressed)));
			imgLarge.setImageResource(R.drawable.petcam_camera_action_photo);
			tvCaptureMode.setText(getResources().getString(R.string.take_photo));
			tvCaptureMode.setTextColor(getResources().getColor(R.color.textColor));

			// In landscape the label is shown above the trigger; in portrait both calls use their
			// false branch, which leaves the trigger centred.
			if (!isPortrait()) {
				tvCaptureMode.setText(getResources().getString(R.string.take_photo));
				tvCaptureMode.setTextColor(getResources().getColor(R.color.textColor));
				setTextRecordingShown(false);
				setTextSnapshotShown(true);
			}
			else {
				setTextRecordingShown(false);
				setTextSnapshotShown(false);
			}

			/** Show the landscape recording time while recording */
			if (isRecording) {
				tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
			}


			mSharedPrefs.getString("direct_cam_name", null);

			WifiManager mng = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			// SSID of the Wi-Fi the phone is joined to; it is tested below with a substring check.
			String currentSSID = mng.getConnectionInfo().getSSID();

			// Available camera: local/remote handler. Unavailable camera while the SSID contains
			// "PetCamera-", meaning the phone is on the camera's own network: local/remote
			// handler. Any other case: GPRS handler.
			if(!selectedProfile.getProfile().isAvailable()) {
				if (!currentSSID.contains("PetCamera-") && !currentSSID.contains("PetCamera-")) {
					/** the cam is not available on local network and we are not connected with local network.
					 * 		We assume we are connected with mobile network and cam is connected with Hubble */
					setupGPRS();
				}
				else
					/** The cam is not available in local network, but we are connected with local network*/
					setupLocalRemote();
			}
			else
				/** The cam is available in the Local network*/
				setupLocalRemote();
		
			if (selectedProfile != null
					&& PublicDefine.isSharedCam(PublicDefine.getModelIdFromRegId(selectedProfile.getProfile().getRegistrationId()))) {
			}
		}
	}

	public void setupLocalRemote() {

		// Picks a path on every tap rather than once, so a change in isInLocal between taps is
		// respected.
		imgLarge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeated taps for 500 ms; the Handler is created on the UI thread, so the
				// re-enable runs there as well.
				imgLarge.setClickable(false);
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run() {
								imgLarge.setClickable(true);
							}
						}, 500);        
					}
				});          
				PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();

				// Local camera: plain HTTP request to IP and port. Otherwise the Device object
				// relays the command remotely.
				if(PetcamPlayer.isInLocal(selectedProfile)) {

					String device_address_port = selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort;
					Log.i("take_photo", selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort);
					String cmd = "take_photo";
					String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port,	"/?action=command&command=", cmd);
					Log.i("take_photo", http_addr);
					// The shutter plays as soon as the request is issued, without waiting for any
					// reply from the camera.
					MediaPlayer mp = MediaPlayer.create(getActivity(),R.raw.shutter);
					mp.setOnCompletionListener(releaseShutter);
					mp.start();

					PetCamDeviceCommunicator.webrequest(http_addr);
				}
				else {
					//Camera is not in the local network, send the command remotely
					selectedProfile.sendCommandGetSuccess("take_photo", null, null);
					MediaPlayer mp = MediaPlayer.create(getActivity(),R.raw.shutter);
					mp.setOnCompletionListener(releaseShutter);
					mp.start();
				}
			}
		});
		
		
	}

	public void setupGPRS() {
		imgLarge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on onStart having created the dialog; it stays up until the task's
				// onPostExecute runs.
				progressDialog.show();
				// Missing preferences fall back to an empty token and to app id 0, which is sent
				// as the text "0".
				String saved_token = mSharedPrefs.getString("string_PortalToken", "");
				String registrationId = selectedProfile.getProfile().registrationId;
				String commandKey = "67";
				String value = "";
				String appId = String.valueOf(mSharedPrefs.getLong("long_push_notification_app_id", 0L));
				sendMQTTCommand(saved_token, registrationId, commandKey, value , appId);
				Log.i("PetCamTakePicFragment", "Helllo");				
			}			
		});
	}
	
	/**
	 * The five strings are handed to the task in a fixed order: token, registration id, command
	 * key, value, app id.
	 */
	private void sendMQTTCommand(String saved_token, String registrationId, String commandKey,String value, String appId) {
		GPRSAsynTask gprsAsynTask = new GPRSAsynTask(new IAsyncTaskCommonHandler() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(Object result) {
				GPRSSendCommandResponse response = (GPRSSendCommandResponse) result;
				Log.i("PetCamTakePicFragment", "YEAH ../.." + response.getMessage());
				// Dismissed before the detach check, so the dialog is cleared even after the user
				// has left the screen.
				progressDialog.dismiss();
				// Once the user has left the screen there is nothing to play or show.
				if (getActivity() == null)
					return;
				// A message containing "Success!" plays the shutter. Status 422 shows the server
				// message under the camera's name. Any other response only logs.
				if (response.getMessage().contains("Success!"))
				{
					MediaPlayer mp = MediaPlayer.create(getActivity(),R.raw.shutter);
					mp.setOnCompletionListener(releaseShutter);
					mp.start();
				}
				else if (response.getStatus() == 422)
				{
					AlertDialog.Builder builder;
					builder = new AlertDialog.Builder(getActivity());				
					final LinearLayout ll = new LinearLayout(getActivity());
					ll.setOrientation(LinearLayout.VERTICAL);
					builder.setTitle(selectedProfile.getProfile().getName());
					builder.setMessage(response.getMessage());
					// The Ok button has no action of its own; tapping it just closes the alert.
					builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				}
			}

			@Override
			public void onCancelled() {
			}

		});
		// Uses the thread pool so this command does not queue behind other AsyncTasks on the
		// default serial executor.
		gprsAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {saved_token, registrationId, commandKey, value, appId});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}
	
	/**
	 * Asks the camera, over its local IP, whether an SD card has free space. The URL carries no
	 * port, so HTTP's default port 80 is used rather than devicePort.
	 */
	private class CheckCameraStorageCapabilitiesTask extends AsyncTask<Device, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Device... params) {

			boolean result = false;

			Device camProfile = params[0];

			// A null profile or a missing local IP yields false without sending any request.
			if (camProfile != null && camProfile.getProfile().getDeviceLocation().getLocalIp() != null) {
				String device_address_port = camProfile.getProfile().getDeviceLocation().getLocalIp();
				String cmd = "sd_card_free";
				String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port,	"/?action=command&command=", cmd);

				String sdCardResponse = HTTPRequestSendRecvTask.sendRequest_block_for_response(http_addr);

				// Only a reply that starts with "sd_card_free" and holds no "-1" gives true. For
				// example, "sd_card_free: 2048" gives true, while "sd_card_free: -1" and a null
				// reply give false.
				result = !(sdCardResponse == null ||  !sdCardResponse.startsWith("sd_card_free") || sdCardResponse.contains("-1"));
			}

			return result;
		}

	}
}
