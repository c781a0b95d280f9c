/*
 * Shows a large warning-tone button for one camera and, when it is tapped, sends that camera a
 * command, either directly over HTTP, through the Device object, or through a GPRSAsynTask request
 * when the camera is offline and the phone is not on its hotspot. The lifecycle drives it:
 * onAttach keeps the activity, onCreateView loads preferences and inflates the layout, onStart
 * builds the progress dialog, and onResume runs setupRecording. setupRecording lays out the views
 * from the mode and recording flags and the screen rotation, then attaches the click handler for
 * the chosen route. setDevice must be called before onResume, because setupRecording reads the
 * selected profile without a null check before that point.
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
import android.widget.TextView;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.meapi.device.GPRSAsynTask;
import base.hubble.meapi.device.GPRSSendCommandResponse;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.ButtonTouchListener;

public class PetCamWarningTone extends Fragment {
    /**
     * Set in onAttach. Used for the window, resources, view lookups and system services, so
     * onCreateView and setupRecording rely on onAttach having run first.
     */
    private Activity activity;

    private ImageView imgLarge;
    private ImageView imgRecordStatus;
    private TextView tvCaptureMode;
    private TextView tvPortraitRecordingTime;
    private TextView tvLandscapeRecordingTime;
    /**
     * Loaded in onCreateView from "MBP_SETTINGS". The GPRS path reads the portal token and push
     * app id from it.
     */
    SharedPreferences mSharedPrefs;

    /**
     * Selects the layout in setupRecording: true gives the video-record layout, false gives the
     * warning-tone layout with its touch-feedback listener.
     */
    private boolean isRecordNotSnapshot = false;
    /**
     * In record mode, true shows the pressed video image and zeroed time labels. In tone mode,
     * true keeps the landscape time label visible.
     */
    private boolean isRecording = false;
    /**
     * Cache of the last rotation check; each isPortrait() call overwrites it.
     */
    private boolean isPortrait = true;
    private boolean isPhoneStorage = true;
    private boolean canStoreToSD = false;
    private int time = 0;
    private boolean interrupt = false;

    private String deviceIp;
    private int devicePort;
    private String httpPass;
    private Device selectedProfile;

    /**
     * Created in onStart, shown by the GPRS click handler and dismissed only in the request's
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Counts display rotations 0 and 180 as portrait and 90 and 270 as landscape, storing the
     * answer in the field before returning it.
     */
    public boolean isPortrait() {
        int currentRotation = activity.getWindow().getWindowManager()
                .getDefaultDisplay().getRotation();
        isPortrait = currentRotation == Surface.ROTATION_0
                || currentRotation == Surface.ROTATION_180;
        return isPortrait;
    }

    /**
     * A value set here lasts only until the next isPortrait() call, which recomputes it from the
     * display.
     */
    public void setPortrait(boolean isPortrait) {
        this.isPortrait = isPortrait;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The activity field is already set here because Fragment lifecycle calls onAttach before
        // onCreateView.
        mSharedPrefs = this.activity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);

        return inflater.inflate(R.layout.petcam_record_fragment, container,
                false);
    }

    /**
     * Caches the profile and its LAN port for the local HTTP route. A missing port or the literal
     * text "null" falls back to 8080, so "null" gives 8080 and "80" gives 80; any other
     * non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    public void setDevice(Device device) {
        selectedProfile = device;
        deviceIp = selectedProfile.getProfile().getDeviceLocation().getLocalIp();
        String port = selectedProfile.getProfile().getDeviceLocation().getLocalPort1();
        if (port == null || port.equals("null")) port = "8080";
        devicePort = Integer.parseInt(port);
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
        // Rebuilt on every start. Because it is not cancelable, the user cannot dismiss it and
        // must wait for onPostExecute to close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Sending Command...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so layout, rotation state and the click handler are refreshed each
        // time the fragment returns to the screen.
        setupRecording();
    }

    /**
     * With flag true, sets the portrait time label to the record_video string and places the
     * trigger below that label, centred. With flag false, the trigger is only centred. Only the
     * trigger's layout params are applied.
     */
    private void setTextRecordingShown(boolean flag) {
        if (getView() != null) {
            TextView tv_snapshot_2 = (TextView) getView().findViewById(
                    R.id.petcamRecordingFragment_tvPortraitRecordingTime);
            ImageView largeTrigger = (ImageView) getView().findViewById(
                    R.id.petcamRecordingFragment_largeTrigger);
            if (flag) {
                RelativeLayout.LayoutParams lpCaptureMode = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                tv_snapshot_2.setText(getString(R.string.record_video));
                lpCaptureMode.addRule(RelativeLayout.BELOW,
                        R.id.petcamRecordingFragment_tvPortraitRecordingTime);
                lpCaptureMode.addRule(RelativeLayout.CENTER_IN_PARENT,
                        RelativeLayout.TRUE);

                largeTrigger.setLayoutParams(lpCaptureMode);

                RelativeLayout.LayoutParams lpRecordingTime = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpRecordingTime.addRule(RelativeLayout.BELOW,
                        R.id.petcamRecordingFragment_tvPortraitRecordingTime);
                lpRecordingTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);
            } else {
                RelativeLayout.LayoutParams lpCaptureMode = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpCaptureMode.addRule(RelativeLayout.CENTER_IN_PARENT,
                        RelativeLayout.TRUE);
                largeTrigger.setLayoutParams(lpCaptureMode);

                RelativeLayout.LayoutParams lpRecordingTime = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpRecordingTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);

            }
        }
    }

    /**
     * Same layout as setTextRecordingShown, except that flag true sets the label to "Warning
     * Tone".
     */
    private void setTextSnapshotShown(boolean flag) {
        if (getView() != null) {
            TextView tv_snapshot_2 = (TextView) getView().findViewById(
                    R.id.petcamRecordingFragment_tvPortraitRecordingTime);
            ImageView largeTrigger = (ImageView) getView().findViewById(
                    R.id.petcamRecordingFragment_largeTrigger);
            ImageView recordStatus = (ImageView) getView().findViewById(
                    R.id.petcamRecordingFragment_recordStatus);
            if (flag) {
                tv_snapshot_2.setText("Warning Tone");
                RelativeLayout.LayoutParams lpCaptureMode = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpCaptureMode.addRule(RelativeLayout.BELOW,
                        R.id.petcamRecordingFragment_tvPortraitRecordingTime);
                lpCaptureMode.addRule(RelativeLayout.CENTER_IN_PARENT,
                        RelativeLayout.TRUE);

                largeTrigger.setLayoutParams(lpCaptureMode);

                RelativeLayout.LayoutParams lpRecordingTime = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpRecordingTime.addRule(RelativeLayout.BELOW,
                        R.id.petcamRecordingFragment_tvPortraitRecordingTime);
                lpRecordingTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);
            } else {
                RelativeLayout.LayoutParams lpCaptureMode = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpCaptureMode.addRule(RelativeLayout.CENTER_IN_PARENT,
                        RelativeLayout.TRUE);
                largeTrigger.setLayoutParams(lpCaptureMode);

                RelativeLayout.LayoutParams lpRecordingTime = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpRecordingTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                        RelativeLayout.TRUE);
            }
        }
    }

    private void setupRecording() {

        if (getView() != null) {
            imgLarge = (ImageView) getView().findViewById(
                    R.id.petcamRecordingFragment_largeTrigger);
            // Looked up through the activity instead of getView(), so the whole activity view
            // hierarchy is searched for this id.
            imgRecordStatus = (ImageView) activity
                    .findViewById(R.id.petcamRecordingFragment_recordStatus);
            // Gives press feedback by passing the normal and pressed warning drawables. The
            // record-mode branch removes this listener and the tone-mode branch installs it again.
            imgLarge.setOnTouchListener(new ButtonTouchListener(activity
                    .getResources().getDrawable(R.drawable.petcam_warning),
                    activity.getResources().getDrawable(
                            R.drawable.petcam_warning_pressed)));

            tvCaptureMode = (TextView) getView().findViewById(
                    R.id.petcamRecordingFragment_tvCaptureMode);
            tvPortraitRecordingTime = (TextView) getView().findViewById(
                    R.id.petcamRecordingFragment_tvPortraitRecordingTime);
            tvLandscapeRecordingTime = (TextView) getView().findViewById(
                    R.id.petcamRecordingFragment_tvLandscapeRecording_time);

            tvCaptureMode.setText(getResources()
                    .getString(R.string.record_video));
            tvCaptureMode.setTextColor(getResources()
                    .getColor(R.color.textColor));
            tvCaptureMode.setVisibility(View.VISIBLE);

            // While idle, the landscape timer is reset to 00:00:00 and the record indicator is
            // hidden.
            if (!isRecording) {
                tvLandscapeRecordingTime.setText("00:00:00");
                imgRecordStatus.setVisibility(View.INVISIBLE);
            }
            // The landscape timer is shown only when the display is rotated 90 or 270 degrees.
            if (!isPortrait()) {
                tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
            } else {
                tvLandscapeRecordingTime.setVisibility(View.GONE);
            }

            if (isRecordNotSnapshot) {

                if (isRecording) {

                    // The touch listener is dropped so press feedback cannot swap out the pressed
                    // video image set next.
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
                        setTextRecordingShown(false);
                        setTextSnapshotShown(false);
                    }

                    // The three fields were just assigned from findViewById, so this guards
                    // against ids the layout lacks before the timers are zeroed.
                    if (tvCaptureMode != null && tvLandscapeRecordingTime != null && tvPortraitRecordingTime != null) {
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
                    // The model id decides whether the idle video layout is applied. For other
                    // models the views keep the setup done above.
                    if (PublicDefine.shouldEnableMic(selectedProfile.getProfile().getModelId())) {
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
                            setTextRecordingShown(false);
                            setTextSnapshotShown(false);
                        }
                    }
                }

            } else {

                // Reinstalls press feedback, because an earlier pass in record mode may have
                // removed it.
                imgLarge.setOnTouchListener(new ButtonTouchListener(activity
                        .getResources().getDrawable(R.drawable.petcam_warning),
                        activity.getResources().getDrawable(
                                R.drawable.petcam_warning_pressed)));
                imgLarge.setImageResource(R.drawable.petcam_warning);
                tvCaptureMode.setText("Warning Tone");
                tvCaptureMode.setTextColor(getResources().getColor(
                        R.color.textColor));
                // In landscape, setTextSnapshotShown(true) also labels the portrait time view
                // "Warning Tone" and moves the trigger below it. In portrait, the trigger is only
                // centred.
                if (!isPortrait()) {
                    tvCaptureMode.setText("Warning Tone");
                    tvCaptureMode.setTextColor(getResources().getColor(
                            R.color.textColor));
                    setTextRecordingShown(false);
                    setTextSnapshotShown(true);
                } else {
                    setTextRecordingShown(false);
                    setTextSnapshotShown(false);
                }
                if (isRecording) {
                    tvLandscapeRecordingTime.setVisibility(View.VISIBLE);
                }

            }

            mSharedPrefs.getString("direct_cam_name", null);
            // The SSID is matched with contains, so the double quotes Android may put around it do
            // not affect the check.
            WifiManager mng = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            String currentSSID = mng.getConnectionInfo().getSSID();

            // When the camera is offline, only its own access point allows direct commands
            if (!selectedProfile.getProfile().isAvailable()) {

                // An offline camera is reached directly only when the phone's Wi-Fi name contains
                // the camera hotspot prefix. Otherwise the GPRS route is used. An online camera
                // always uses setupLocalRemote, which then picks between the LAN and the Device
                // command.
                if (currentSSID.contains("PetCamera-") || currentSSID.contains("PetCamera-")) {
                    setupLocalRemote();
                } else {
                    setupGPRS();
                }
            } else {
                setupLocalRemote();
            }

            if (selectedProfile != null && PublicDefine.isSharedCam(PublicDefine.getModelIdFromRegId(selectedProfile.getProfile().getRegistrationId()))) {
            }
        }
    }

    /**
     * Replaces any earlier click listener on the trigger, so only the most recently chosen route
     * stays active.
     */
    public void setupLocalRemote() {
        imgLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Debounces taps: the button is disabled on click and re-enabled 500 ms later by a
                // Handler on the UI thread. A second tap 200 ms after the first is therefore
                // ignored.
                imgLarge.setClickable(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                imgLarge.setClickable(true);
                            }
                        };
                        handler.postDelayed(runnable, 500);
                    }
                });

                PetcamPlayer parentFragment = ((PetcamPlayer) getParentFragment());
                if (PetcamPlayer.isInLocal(selectedProfile)) {
                    String device_address_port = selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort;
                    Log.i("reward_tone2", selectedProfile.getProfile().getDeviceLocation().getLocalIp() + ":" + devicePort);
                    String cmd = "reward_tone2";
                    final String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", cmd);
                    Log.i("reward_tone2", http_addr);
                    PetCamDeviceCommunicator.webrequest(http_addr);
                } else {
                    // Off the LAN, the same command name goes through the Device object with two
                    // null arguments; its result is not examined here.
                    selectedProfile.sendCommandGetSuccess("reward_tone2", null, null);
                }
            }
        });
    }

    /**
     * Shows the blocking dialog and then sends command key "65" with an empty value. A missing
     * token is sent as "" and a missing app id as "0", because getLong defaults to 0.
     */
    public void setupGPRS() {
        imgLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                String saved_token = mSharedPrefs.getString("string_PortalToken", "");
                String registrationId = selectedProfile.getProfile().registrationId;
                String commandKey = "65";
                String value = "";
                String appId = String.valueOf(mSharedPrefs.getLong("long_push_notification_app_id", 0));
                sendMQTTCommand(saved_token, registrationId, commandKey, value, appId);
                Log.i("PetCamWarningTone", "Helllo");
            }
        });
    }

    /**
     * Wraps the five strings in a GPRSAsynTask. Its callbacks run through IAsyncTaskCommonHandler,
     * with onPostExecute closing the progress dialog.
     */
    private void sendMQTTCommand(String saved_token, String registrationId, String commandKey, String value, String appId) {
        GPRSAsynTask gprsAsynTask = new GPRSAsynTask(new IAsyncTaskCommonHandler() {


            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
                GPRSSendCommandResponse response = ((GPRSSendCommandResponse) result);
                Log.i("PetCamWarningTone", "YEAH ../.." + response.getStatus());
                // Dismissed before any alert is built, so the alert is never stacked under the
                // non-cancelable progress dialog.
                progressDialog.dismiss();
                // Only status 422 reaches the user, as the server's message titled with the camera
                // name, while the screen is still shown. Every other status ends silently.
                if (response.getStatus()==422 && getActivity() != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    LinearLayout llayout = new LinearLayout(
                            getActivity());
                    llayout.setOrientation(LinearLayout.VERTICAL);
                    builder.setTitle(selectedProfile.getProfile().getName());
                    builder.setMessage(response.getMessage());
                    // The OK handler does nothing extra; AlertDialog closes itself when a button
                    // is pressed.
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                }
                            });
                    builder.show();
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        // Uses the thread-pool executor so this request can run alongside other AsyncTasks instead
        // of waiting in the default serial queue. The argument order is token, registration id,
        // command key, value, app id.
        gprsAsynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                saved_token, registrationId, commandKey, value, appId);
    }
}
