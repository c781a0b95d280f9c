package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import base.hubble.Api;
import base.hubble.database.DeviceProfile;
import base.hubble.meapi.User;
import base.hubble.meapi.device.CamListResponse;

import com.crittercism.app.Crittercism;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.model.BandwidthSupervisor;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.SubscriptionWizard;
import com.jalbebex.registration.interfaces.IChangeNameCallBack;
import com.jalbebex.registration.tasks.ChangeNameTask;
import com.jalbebex.registration.tasks.RemoveDeviceTask;
import com.jalbebex.ui.VideoViewFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calrizo.syvalia.ui.customview.AnimatedExpandableListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import retrofit.client.Response;

/**
 * Settings screen for the selected camera: an expandable list with details, notifications,
 * settings, advanced (isVTechCamera() models only) and debug groups. Values are read from the
 * camera the first time their group expands. A change is shown at once and rolled back through
 * ListChild.setOldCopy and revertToOldCopy when the camera rejects it. ChangeNameTask reports back
 * through the IChangeNameCallBack methods.
 */
public class CameraSettingsFragment extends Fragment implements IChangeNameCallBack {

	private final static String TAG = CameraSettingsFragment.class.getSimpleName();

    private Activity mActivity = null;

    private boolean shouldShowDebug = false; // used to track if user has enabled debug menu
    private int usingProgressBarCount = 0; // used to track how many views need the progress bar
    private boolean settingsIsVisible = true; // used to track if the settings is currently visible by user

    List<String> listDataHeader;
    HashMap<String, List<ListChild>> listDataChild;

    List<ListChild> detailsHeader;
    List<ListChild> notificationsHeader;
    List<ListChild> settingsHeader;
    List<ListChild> advancedHeader;

    List<ListChild> debugHeader;

    // CAMERA DETAILS FIELDS
    ListChild cameraName;
    ListChild currentPlan;
    ListChild changeImage;
    ListChild timezone;
    ListChild cameraModel;
    ListChild firmwareVersion;
    ListChild slaveFirmware;
    ListChild deleteAllEvents;

    // CAMERA NOTIFICATION FIELDS
    ListChild motionDetection;
    ListChild soundDetection;
    ListChild temperature;

    // CAMERA SETTINGS FIELDS
    ListChild ceilingMount;
    ListChild nightVision;
    ListChild brightness;
    ListChild volume;
    ListChild contrast;
    ListChild park;

    // CAMERA ADVANCED FIELDS
    ListChild videoQuality;
    ListChild statusLed;
    ListChild mLEDFlicker;

    // CAMERA DEBUG FIELDS
    ListChild debugCameraDetails;
    ListChild debugUIElements;

    AnimatedExpandableListView expandableListView;
    ExpandableListAdapter listAdapter;

    String apiKey;
    Device device;

    // set when this fragment is shown from a VideoViewFragment
    Fragment parentFragment; 

    private AlertDialog mAlertDialog;
    private AlertDialog mSecondaryAlertDialog;

    /**
     * change image variables
     */
    private Context mContext;
    private Bitmap currentCameraImage;
    Fragment mFragment;

    // file to store photo from camera
    File photoFile;

    View parentView;
	/**
	 * The resolution shown when the video quality dialog last opened. set_resolution is only sent
	 * when the choice differs from it.
	 */
	private String mLastResolutionValue = "";

    ProgressDialog changeNameDialog;

    private boolean removeDialogShowing = false;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		parentView = inflater.inflate(
				R.layout.fragment_camera_settings, container, false);
        // Kept so LoadSnapshotFromCameraTask can check whether this fragment is still visible
        // before it polls again.
        mFragment = this;

        setHasOptionsMenu(true);

        // initialize shared preferences for the debug feature
        SharedPreferences preferences = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        // The debug group only appears if debug_enabled is set when the view is created. Changing
        // the preference takes effect on the next view.
        shouldShowDebug = preferences.getBoolean("debug_enabled", false);

        mContext = mActivity.getApplicationContext();

        // get the global api key
        apiKey = Global.getApiKey(mActivity);

        // Restores the selected camera after recreation from the registration id saved in
        // onSaveInstanceState, before the singleton's selection is read below.
        if (savedInstanceState != null) {
            String regId = savedInstanceState.getString("regId");
            if (regId != null) {
                device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
                if (device != null) {
                    DeviceSingleton.INSTANCE$.setSelectedDevice(device);
                }
            }
        }

        // check if a valid device has been set
        if (DeviceSingleton.INSTANCE$.getSelectedDevice() != null) {
            // assign camera to selected device
            device = DeviceSingleton.INSTANCE$.getSelectedDevice();
        } else {
            // user has not yet selected a camera, redirect them to the device list
            ((MainActivity)mActivity).switchToDeviceList();
            return parentView;
        }

        // Order matters. The ListChild fields must exist before initializeView builds the groups
        // from them, and both steps read device.getProfile(), so device must already be set here.
        initializeListChildren();
        initializeView(parentView);

		return parentView;
	}

    @Override
    public void onStart() {
        super.onStart();
        // this function should only be called when the fragment is displayed, so we should collapse all the groups
        // (there are none when no camera was selected and the view went back to the device list)
        for (int i = 0; listAdapter != null && i < listAdapter.getGroupCount(); i++) {
            expandableListView.collapseGroup(i);
        }

        // retrieve the activity
        mActivity = getActivity();
    }

    @Override
    public void onPause() {
        // While paused, showProgressBar and hideProgressBar do nothing, so loads started or
        // finished now do not change the counter.
        settingsIsVisible = false;
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        // From here on getSafeString returns "", so background callbacks that finish after detach
        // get empty texts instead of throwing.
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsIsVisible = true;

		// Runs on every resume: the supervisor is reset and bound to this device before the
		// adaptive and bitrate checks, in this order.
		BandwidthSupervisor.getInstance()
						   .resetValues()
						   .setDevice(device)
						   .checkIfAdaptiveBitrateIsEnabled()
						   .pullBitrateFromDevice();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        if (device != null) {
            // Read back in onCreateView to restore the selected device.
            outState.putString("regId", device.getProfile().getRegistrationId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items left by other screens so only this screen's actions remain.
        menu.clear();
        inflater.inflate(R.menu.camera_settings_actionbar_items, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.remove_camera_actionbar_item) {
            // Prevents stacking remove dialogs. The flag is cleared by "No", by Back, or when the
            // remove task reports back with the activity still attached.
            if (!removeDialogShowing) {
                removeDialogShowing = true;
                showRemoveDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void update_cam_success() {
        if (changeNameDialog != null) {
            changeNameDialog.dismiss();
        }

        // The profile name is only changed once the server confirms. cameraName.value was already
        // set when the dialog was accepted.
        device.getProfile().setName(cameraName.value);
        Toast.makeText(mActivity, getSafeString(R.string.changed_camera_name), Toast.LENGTH_SHORT).show();
        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
    }

    @Override
    public void update_cam_failed() {
        if (changeNameDialog != null) {
            changeNameDialog.dismiss();
        }

        Toast.makeText(mActivity, getSafeString(R.string.failed_to_change_camera_name), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the results of the change image requests started from this fragment:
     * picking from the gallery, a snapshot, or a photo capture.
     * @param requestCode int determining the service called
     * @param resultCode int determining if service was successfully run
     * @param data intent returned. Used to retrieve information from the service called from this fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // check if the service was successful
        if (resultCode == Activity.RESULT_OK) {

            // Request codes: 3 is the gallery picker from showChangeImageDialog, 1 is
            // REQUEST_FROM_CAMERA_CODE from dispatchTakePictureIntent, and 2 expects the snapshot
            // bytes under "image". Results other than RESULT_OK are ignored.
            if(requestCode == 3) { // image selected from gallery

                Uri selectedImageUri = data.getData();
                // grab the path of the image from this new URI
                String selectedImagePath = getPath(selectedImageUri);

                if(selectedImagePath != null) {
                    uploadImage(selectedImagePath, null);
                }
            }else if (requestCode == 2) { // snapshot of the camera
                byte[] image = data.getByteArrayExtra("image");
                Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);


                // call uploadImage function by providing it a bitmap instead of a file path
                // when uploadImage detects a bitmap it will upload that bitmap instead of looking into the phone
                // and copying the passed URI
                uploadImage(null, bmp);

            }  else if (requestCode == REQUEST_FROM_CAMERA_CODE) { // code sent by the the implicit intent to take a photo

                // The capture was written straight to photoFile through EXTRA_OUTPUT, so the
                // result intent carries no image. The file is published to the gallery first and
                // then uploaded from its path.
                galleryAddPic();
                if (photoFile != null)
                {
                    // pass the path of the photo provided to the implicit intent
                    uploadImage(photoFile.getPath(),null);
                }
            }
        }
    }

    /**
     * While this holds a VideoViewFragment, the video quality dialog locks the resolution, and the
     * debug UI toggle is passed to that fragment.
     */
    public void setParentFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

	private void initializeView(View parentView) {
		expandableListView = (AnimatedExpandableListView) parentView.findViewById(R.id.cameraSettings_expandableListView);

        // prepare data
        prepareListData();
        // Must be found before any getter calls showProgressBar, since the fallback and
        // hideProgressBar use it directly.
        progressBarHolder = parentView.findViewById(R.id.general_setting_progressbar_holder);
        
        // setup fields
        listAdapter = new CameraSettingsExpandableListAdapter(mActivity, listDataHeader, listDataChild);
        expandableListView.setAdapter(listAdapter);
        expandableListView.setOnGroupClickListener(groupClickListener);
        expandableListView.setOnChildClickListener(expandableOnChildClickListener);
        expandableListView.setOnGroupExpandListener(expandedGroupListener);
	}

    /**
     * Optional children stay null when the camera lacks the feature. prepareListData, the expand
     * getters and onChildClick all use that null to skip them. Values read from the camera start
     * as "" so they load on first expand. Action rows such as change image start as null.
     */
    private void initializeListChildren() {
        //
        // Details fields
        //
        cameraName = new ListChild(getSafeString(R.string.camera_name), device.getProfile().getName(), true);
        currentPlan = new ListChild(getSafeString(R.string.current_plan), getSubscriptionPlanText(), false);
        changeImage = new ListChild(getSafeString(R.string.change_image), null, true);
        timezone = new ListChild(getSafeString(R.string.timezone), "", true);
        cameraModel = new ListChild(getSafeString(R.string.camera_model), device.getProfile().getModelId(), false);
        firmwareVersion = new ListChild(getSafeString(R.string.firmware_version), device.getProfile().getFirmwareVersion(), true);
        // Only model "0931" gets a slave firmware row. prepareListData repeats the same check, and
        // the two must stay in step.
        if (device.getProfile().getModelId().equals("0931")) {
            slaveFirmware = new ListChild(getSafeString(R.string.slave_firmware), "", false);
        }
        deleteAllEvents = new ListChild(getSafeString(R.string.delete_all_events), null, true);

        //
        // Notification fields
        //
        motionDetection = new ListChild(getSafeString(R.string.motion_detection), "", true);
        if (device.getProfile().doesHaveMicrophone()) {
            soundDetection = new ListChild(getSafeString(R.string.sound_detection), "", true);
        }

        //
        // Setting fields
        //
        ceilingMount = new ListChild(getSafeString(R.string.ceiling_mount), "", true);
        brightness = new ListChild(getSafeString(R.string.brightness), "", true);
        if (!device.getProfile().hasNoSpeaker()) {
            volume = new ListChild(getSafeString(R.string.volume), "", true);
        } else {
            volume = null;
        }

        if (device.getProfile().doesHaveTemperature()) {
            temperature = new ListChild(getSafeString(R.string.temperature), "", true);
        } else {
            temperature = null;
        }

        if (device.getProfile().isVTechCamera()) {
            contrast = new ListChild(getSafeString(R.string.contrast), "", true);
            nightVision = new ListChild(getSafeString(R.string.night_vision), "", true);
            videoQuality = new ListChild(getSafeString(R.string.video_quality), "", true);
            statusLed = new ListChild(getSafeString(R.string.status_led), "", true);
            mLEDFlicker = new ListChild(getSafeString(R.string.led_flicker), "", true);
        } else {
            contrast = null;
            nightVision = null;
            videoQuality = null;
            statusLed = null;
        }

        if (device.getProfile().canPark()) {
            park = new ListChild(getSafeString(R.string.park), "", true);
        } else {
            park = null;
        }

        //
        // Debug fields
        //
        if (shouldShowDebug) {
            debugCameraDetails = new ListChild(getSafeString(R.string.debug_camera_details), null, true);
            debugUIElements = new ListChild(getSafeString(R.string.show_debug_ui_elements), null, true);
        }
    }

    View progressBarHolder;

    private void hideProgressBar() {
        // only touch the progress bar while the view exists and the settings are visible
        if (parentView != null && settingsIsVisible) {
            // Each showProgressBar is paired with one hideProgressBar, so the bar stays up until
            // every pending load has finished. Example: three getters start and the count reaches
            // 3; the first two hides bring it to 1, and only the third hides the bar. Calls made
            // while the settings are hidden are neither counted nor cleared.
            usingProgressBarCount--;
            if (usingProgressBarCount <= 0) {
                progressBarHolder.setVisibility(View.GONE);
                // Clamping at 0 keeps an extra hide, such as the 10-second fallback racing a late
                // callback, from driving the count negative and swallowing the next show.
                usingProgressBarCount = 0;
            }
        }
    }

    private void showProgressBar() {
        // only touch the progress bar while the view exists and the settings are visible
        if (parentView != null && settingsIsVisible) {
            usingProgressBarCount++;
            progressBarHolder.setVisibility(View.VISIBLE);
        }

        // attempt to enable touch after progress dialog has run for 10 seconds
        // catches those times when the view never fires off another event
        // to turn the progress view to gone
        // THIS IS ONLY USED AS A LAST RESORT ATTEMPT SO THE USER CAN INTERACT WITH THE FRAGMENT.
        Handler handler = new Handler();
        // Posted even when the show itself was skipped. The Handler binds to the calling thread's
        // looper, and every caller in this class runs on the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        // Each fallback removes only one count. With several loads stuck, the bar
                        // can survive this pass and be cleared by a later fallback from another
                        // show.
                        if (progressBarHolder.getVisibility() == View.VISIBLE) {
                            Toast.makeText(mActivity, getResources().getString(R.string.failed_to_retrieve_camera_data), Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * The header order sets the group positions that expandedGroupListener uses. Children are
     * keyed by header text, so two headers with equal text would share one list; this happens if
     * getSafeString returns "" for all of them while detached.
     */
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<ListChild>>();

        listDataHeader.add(getSafeString(R.string.details));
        listDataHeader.add(getSafeString(R.string.notifications));
        listDataHeader.add(getSafeString(R.string.settings));
        if (device.getProfile().isVTechCamera()) {
            listDataHeader.add(getSafeString(R.string.advanced));
        }
        if (shouldShowDebug) {
            listDataHeader.add(getSafeString(R.string.debug));
        }

        detailsHeader = new ArrayList();
        detailsHeader.add(cameraName);
        detailsHeader.add(changeImage);
        detailsHeader.add(cameraModel);
        detailsHeader.add(firmwareVersion);
        if (device.getProfile().getModelId().equals("0931")) {
            detailsHeader.add(slaveFirmware);
        }
        detailsHeader.add(currentPlan);
        detailsHeader.add(timezone);
        detailsHeader.add(deleteAllEvents);

        notificationsHeader = new ArrayList();
        notificationsHeader.add(motionDetection);
        if (device.getProfile().doesHaveMicrophone()) {
            notificationsHeader.add(soundDetection);
        }
        if (device.getProfile().doesHaveTemperature()) {
            notificationsHeader.add(temperature);
        }

        settingsHeader = new ArrayList();
        settingsHeader.add(ceilingMount);
        if (device.getProfile().isVTechCamera()) {
            settingsHeader.add(nightVision);
        }
        settingsHeader.add(brightness);
        if (!device.getProfile().hasNoSpeaker()) {
            settingsHeader.add(volume);
        }
        if (device.getProfile().isVTechCamera()) {
            settingsHeader.add(contrast);
        }
        if (device.getProfile().canPark()) {
            settingsHeader.add(park);
        }

        advancedHeader = new ArrayList<>();
        if (device.getProfile().isVTechCamera()) {
            advancedHeader.add(videoQuality);
            advancedHeader.add(statusLed);
            advancedHeader.add(mLEDFlicker);
        }

        // Keys are taken from the header list by index, so these puts must come after the header
        // adds above.
        listDataChild.put(listDataHeader.get(0), detailsHeader);
        listDataChild.put(listDataHeader.get(1), notificationsHeader);
        listDataChild.put(listDataHeader.get(2), settingsHeader);
        if (device.getProfile().isVTechCamera()) {
            listDataChild.put(listDataHeader.get(3), advancedHeader);
        }

        if (shouldShowDebug) {
            // if the debug feature has been enabled, then show the debug category
            debugHeader = new ArrayList<>();
            debugHeader.add(debugCameraDetails);
            debugHeader.add(debugUIElements);
            // The debug group is always the last header: index 3 without the advanced group, 4
            // with it.
            listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), debugHeader);
        }
    }

    ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (parent.isGroupExpanded(groupPosition)) {
                // Collapsing is allowed for every group, even while the device is unavailable.
                expandableListView.collapseGroupWithAnimation(groupPosition);
            } else {
                // check if selected device is available before allowing the list to be expanded
                if (device.getProfile().isAvailable() || groupPosition == 0) {
                    // details group is always able to be clicked
                    expandableListView.expandGroupWithAnimation(groupPosition);
                }
            }
            // Consuming the click keeps the list's default expand or collapse from running on top
            // of the animated one.
            return true;
        }
    };

    ExpandableListView.OnGroupExpandListener expandedGroupListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            // Groups are matched by position, which follows the header order in prepareListData: 0
            // details, 1 notifications, 2 settings, 3 advanced only on isVTechCamera() models. On
            // other models the debug group sits at position 3. The advanced getters then do
            // nothing because their fields are null.
            if (groupPosition == 0) {
                // this is the details section where fields such as timezone and firmware version notices are shown
                getTimezoneifAvailable();
                getSlaveFirmwareIfAvailable();
            } else if (groupPosition == 1) {
                // this is the notifications section
                getNotificationSettings();
            } else if (groupPosition == 2) {
                // this is the settings section
                // each getter only retrieves its value if it hasn't been retrieved yet
                getNotificationSettings();
                // The notification fetch just above also runs for this group because the park text
                // and dialog depend on motionDetection.booleanValue. It is skipped when the
                // notifications are already loaded.
                getCeilingMountIfAvailable();
                getBrightnessIfAvailable();
                getContrastIfAvailable(); // vtech camera
                getVolumeIfAvailable();
                getNightVisionIfAvailable(); //vtech camera
                getParkIfAvailable();
            } else if (groupPosition == 3) {
                // this is the advanced group

                getAdaptiveQualityIfAvailable();
                getStatusLEDIfAvailable();
                getLEDFlickerIfAvailable();
            }
        }
    };

    ExpandableListView.OnChildClickListener expandableOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            // the childPosition variable is the position of the child inside its group.
            // grab the camera setting from the adapter using the group and child positions

            ListChild selectedChild = (ListChild) listAdapter.getChild(groupPosition, childPosition);

            // Details features
            if (selectedChild.equals(deleteAllEvents)) {
                // ListChild does not override equals, so each test here is an identity check
                // against the field. Fields left null for this camera never match.
                showDeleteAllEventsDialog();
            } else if (selectedChild.equals(cameraName)) {
                showChangeCameraNameDialog();
            } else if (selectedChild.equals(changeImage)) {
                showChangeImageDialog();
            } else if (selectedChild.equals(timezone)) {
                showTimezoneDialog();
            } else if (selectedChild.equals(firmwareVersion)) {
                ManageFWUpgrade.instantiate(mActivity, device).doCheckFwUpgradeTask();
            }

            // Notifications features
            if (selectedChild.equals(motionDetection)) {
                showMotionDetectionDialog();
            } else if (selectedChild.equals(soundDetection)) {
                showSoundDetectionDialog();
            } else if (selectedChild.equals(temperature)) {
                showTemperatureDetectionDialog();
            }

            // Settings features
            if (selectedChild.equals(ceilingMount)) {
                showCeilingMountDialog();
            } else if (selectedChild.equals(brightness)) {
                showBrightnessDialog();
            } else if (selectedChild.equals(contrast)) {
                showContrastDialog();
            } else if (selectedChild.equals(volume)) {
                showVolumeDialog();
            } else if (selectedChild.equals(nightVision)) {
                showNightVisionDialog();
            } else if (selectedChild.equals(park)) {
                showParkDialog();
            }

            // Advanced features
            if (selectedChild.equals(statusLed)) {
                showStatusLEDDialog();
            } else if (selectedChild.equals(videoQuality)) {
                showVideoQualityDialog();
            } else if (selectedChild.equals(mLEDFlicker)) {
                showLEDFlickerDialog();
            }

            // Debug features
            if (selectedChild.equals(debugUIElements)) {
                showDebugUIElementsDialogIfAvailable();
            } else if (selectedChild.equals(debugCameraDetails)) {
                showDebugDetailsDialogIfAvailable();
            }

            return false;
        }
    };

    //
    // Shows the dialog for changing the image displayed for the camera
    // Displays the various options that can be choosen by the user
    //
    private void showChangeImageDialog() {
        // fill in the contents of the list view with the various options for uploading an image
        String values []= {
                getSafeString(R.string.select_image_from_gallery),
                getSafeString(R.string.take_photo),
                getSafeString(R.string.take_a_snapshot_now),
                getSafeString(R.string.dialog_changecameraimage_clear_image)
        };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
		arrayAdapter.addAll(values);

        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getSafeString(R.string.change_image))
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Positions follow the order of values above: 0 gallery, 1 photo, 2
                        // snapshot, 3 clear.
                        switch (whichButton) {
                            case 0: // select image from gallery
                                // start a new activity for the result
                                Intent fromGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Request code 3 is handled by the gallery branch in
                                // onActivityResult.
                                startActivityForResult(fromGalleryIntent, 3);
                                break;
                            case 1: // take a photo
                                dispatchTakePictureIntent();
                                break;
                            case 2:
                                // dialog for displaying a photo snapshot
                                showTakeCameraSnapshotDialog();
                                break;
                            case 3: // clear the image
                                // alert user to confirm their selection
                                mSecondaryAlertDialog = new AlertDialog.Builder(mActivity).setMessage(getSafeString(R.string.are_you_sure))
                                        .setTitle("Clear device image")
                                        .setPositiveButton(getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // convert the default_cam image to a bitmap so we can pass the bitmap
                                                // to the upload function and it can process it the same way
                                                Bitmap bitmap;

                                                // Clearing uploads the bundled default_cam image
                                                // through the same path as any other bitmap.
                                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_cam);
                                                uploadImage(null, bitmap);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton(getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                break;
                            default: //cancel
                                break;
                        }
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showTakeCameraSnapshotDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_camera_snapshot, (ViewGroup) mActivity.findViewById(R.id.dialog_camera_snapshot_root));

        // elements for the update image design
        final ImageView snapshotCameraImageView;
        final ProgressBar snapshotProgressBar;
        final TextView snapshotTextView;
        final Button snapshotButtonRefresh;
        final Button snapshotButtonOk;

        // instantiate the view items
        snapshotCameraImageView = (ImageView) layout.findViewById(R.id.dialog_camera_snapshot_imageView);
        snapshotProgressBar = (ProgressBar) layout.findViewById(R.id.dialog_camera_snapshot_progress);
        snapshotTextView = (TextView) layout.findViewById(R.id.dialog_camera_snapshot_textView);
        snapshotButtonRefresh = (Button) layout.findViewById(R.id.dialog_camera_snapshot_buttonRefresh);
        snapshotButtonOk = (Button) layout.findViewById(R.id.dialog_camera_snapshot_buttonOk);

        // set the text in the text view to indicate to user to first tap refresh button
        snapshotTextView.setText(getSafeString(R.string.press_refresh_to_update_image));

        final AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.take_a_snapshot_now))
                .setView(layout).show();

        // set button onclick events
        snapshotButtonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage(snapshotCameraImageView, snapshotProgressBar, snapshotTextView);
            }
        });

        snapshotButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // set initial ui elements
        snapshotProgressBar.setVisibility(View.INVISIBLE);
        snapshotCameraImageView.setVisibility(View.VISIBLE);

        // Shows the last known snapshot URL at once. The refresh button asks the camera for a new
        // one.
        ImageLoader.getInstance().displayImage(device.getProfile().getSnapshotUrl(), snapshotCameraImageView);
    }

    // get the current name of the camera, then allow the user to change the camera name
    // the new name is shown in the ListChild and sent to the server with a ChangeNameTask
    private void showChangeCameraNameDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_edittext, (ViewGroup) mActivity.findViewById(R.id.dialog_edittext_root));

        final EditText editText;
        editText = (EditText) layout.findViewById(R.id.dialog_edittext_edittext);
        editText.setHint(getSafeString(R.string.hint_for_camera_name));
        editText.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.change_camera_name)).setMessage(getSafeString(R.string.enter_the_new_name_of_this_camera))
                .setView(layout)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding whitespace is trimmed, and an empty result sends nothing
                        // while the dialog still closes.
                        String newCameraName = editText.getText().toString().trim();
                        if (null != newCameraName && !newCameraName.isEmpty()) {
                            // set the value in the list child
                            cameraName.value = newCameraName;

                            // display progress dialog since we need to change the camera name online
                            changeNameDialog = ProgressDialog.show(mActivity, null, getSafeString(R.string.changing_camera_name), true, false);

                            // get the portal token to pass into the ChangeNameTask
                            SharedPreferences preferences = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                            // The rename uses the portal token from preferences, not apiKey.
                            String saved_token = preferences.getString("string_PortalToken", null);

                            // start the asynchronous task for attempting to rename the device
                            ChangeNameTask rename = new ChangeNameTask(mActivity, CameraSettingsFragment.this);
                            rename.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, saved_token, newCameraName, device.getProfile().getRegistrationId());
                        }
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    // shows the delete all events dialog
    private void showDeleteAllEventsDialog() {
        mAlertDialog = new AlertDialog.Builder(mActivity).setMessage(getSafeString(R.string.are_you_sure))
                .setTitle(getSafeString(R.string.confirm))
                .setPositiveButton(getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DeleteAllEvents replaces this ProgressDialog with its own in
                        // onPreExecute.
                        new DeleteAllEvents(new ProgressDialog(mActivity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
                    }
                }).setNegativeButton(getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shares the request-code space with the literals 3 and 2 in onActivityResult. The three
     * values must stay distinct.
     */
    private static final int REQUEST_FROM_CAMERA_CODE = 1;

    /**
     * If able, this creates an intent which launches the camera application. The application
     * allows the user to capture an image, which will get sent back to the activity.
     */
    private void dispatchTakePictureIntent()
    {
        // implicit intent provided by the Android SDK to interact with another application on the phone
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // check if intent can be used to communicate with the app
        if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            // create a file that the system camera app will use to store the photo
            // this ensures we don't have to decode the photo received by the system camera photo
            photoFile = null;
            // photoFile is cleared just above, so if creating the file fails, onActivityResult
            // cannot upload an earlier capture.
            try
            {
                photoFile = createImageFile();
            }
            catch (IOException ex)
            {
                Toast.makeText(mActivity, getSafeString(R.string.unable_to_access_device_storage), Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null)
            {
                // With EXTRA_OUTPUT the camera app writes the full image to this file instead of
                // returning a thumbnail in the result.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_FROM_CAMERA_CODE);
            }
        }
        else
        {
            Toast.makeText(mActivity, getSafeString(R.string.no_device_camera_detected), Toast.LENGTH_SHORT).show();
        }
    }

    private void getSlaveFirmwareIfAvailable() {
        if (slaveFirmware != null) {
            if (shouldRefreshListChildValues(slaveFirmware)) {

                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that is not a String leaves the value "", so the next expand of
                        // the details group asks again.
                        Pair<String, Object> response = device.sendCommandGetValue("get_soc_version", null, null);
                        if (response != null) {
                            if (response.getSecond() instanceof String) {
                                slaveFirmware.value = (String) response.getSecond();
                            }
                        }

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    //
    // Shows dialog for selecting a timezone for the device
    //
    private void showTimezoneDialog() {

		// store the values for the timezones in an array
		final String [] values = getResources().getStringArray(R.array.timezones);

		// the position of the current timezone isn't known yet, so look it up from the displayed value
        if (timezone.intValue == -1) {
            // The loop has no break, so if entries repeat, the last match wins. If nothing
            // matches, intValue stays -1 and the dialog opens with no row checked; Ok then changes
            // nothing until a row is picked.
            for (int pos = 0; pos < values.length; pos++) {
                String aTimezone = values[pos];
                if (aTimezone.equals(timezone.value)) {
                    timezone.intValue = pos;
                }
            }
        }

		mAlertDialog = new AlertDialog.Builder(mActivity)
				.setTitle(getSafeString(R.string.timezone))
				.setSingleChoiceItems(values, timezone.intValue, null)
				.setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        // get old timezone copy in case we need to revert the values
                        timezone.setOldCopy();

						int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						// nothing checked (the camera's timezone is not in the list and none was picked)
						if (selectedPosition < 0) {
							return;
						}
						String selectedItem = values[selectedPosition]; // get the selected timezone from values variable
						// display the chosen value now; it is reverted if setting it on the camera fails
                        timezone.intValue = selectedPosition;
                        timezone.value = selectedItem;

                        setTimezoneIfAvailable(selectedItem);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
					}
				})
				.setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

    //
    // Sets the timezone for the camera.
    // Replaces ":" with "." and drops the first 4 characters of the timezone string, then URL-encodes
    // it before sending it.
    //
    private void setTimezoneIfAvailable(final String timezoneString) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success;

                // Strips the 4-character "GMT " prefix that getTimezoneifAvailable adds and turns
                // ":" back into the "." the camera uses. The command is sent unencoded, so the value
                // is encoded here. Example: "GMT +5:30" is sent as "%2B5.30", which the camera reads as
                // "+5.30". The entry must be at least 4 characters long.
                final String finalTimezone = Uri.encode(timezoneString.replace(":", ".").substring(4));
                success = device.sendCommandGetSuccess("set_time_zone", null, finalTimezone);

                final String responseMessage;
                final boolean shouldRevert;
                if (success) {
                    responseMessage = getSafeString(R.string.timezone_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.failed_to_set_timezone);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            timezone.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Gets the timezone if it is available
    // if the device is available, the timezone is retrieved from the camera
    //
    private void getTimezoneifAvailable() {
		if (timezone != null) {
            if (shouldRefreshListChildValues(timezone)) {

                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {

                        Pair<String, Object> response;

                        // Only make call if device is available
                        if (device.getProfile().isAvailable()) {
                            response = device.sendCommandGetValue("get_time_zone", null, null);
                            String value;
                            if (response != null) {
                                if (response.getSecond() instanceof String) {
                                    value = (String) response.getSecond();
                                    // The camera's "." is shown as ":" so that timezone.value can
                                    // be matched against R.array.timezones in showTimezoneDialog.
                                    // Example: "+5.30" is shown as "GMT +5:30". A reply of 8 or
                                    // more characters leaves the value empty, and it then becomes
                                    // "unable to retrieve" below.
                                    value = value.replace(".", ":");

                                    // only accept short timezone values
                                    if (value.length() < 8) {
                                        timezone.value = "GMT " + value; // prepend the GMT to the value
                                    }
                                }
                            }
                        }

                        // set the timezone to "unable to retrieve" if it remains empty
                        if (timezone.value.isEmpty()) {
                            // The fallback text is non-empty, so after one failed read the
                            // timezone is not requested again while this fragment lives.
                            timezone.value = getSafeString(R.string.unable_to_retrieve);
                        }

                        // update the list on the ui thread
                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
		}
	}

    //
    // Retrieves notification settings for the camera.
    // This encompasses motion sensor, sound sensor, and temperature sensor settings.
    // Uses the special sendCommandGetValue to get a pair from the camera.
    // This operation should not be performed on the main thread.
    // Also splits the responses from the camera by commas so we can separate each value in the responses.
    //
    private void getNotificationSettings() {
        if (motionDetection != null) {
            // if the responses aren't present in the motion detection value fields, then we should retrieve them
            if (shouldRefreshListChildValues(motionDetection)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Object> response = device.sendCommandGetValue("camera_parameter_setting", null, null);

                        String responseString = null;

                        if (response != null) {
                            if (response.getSecond() instanceof String) {
                                responseString = ((String) response.getSecond());

                                // The recording flag is searched anywhere in the reply, not by
                                // position. If neither "mvr=1" nor "mvr=0" is present, the
                                // previous flag is kept.
                                if (responseString.contains("mvr=") && motionDetection != null) {
                                    if (responseString.contains("mvr=1")) {
                                        motionDetection.secondaryBooleanValue = true;
                                    } else if (responseString.contains("mvr=0")) {
                                        motionDetection.secondaryBooleanValue = false;
                                    }
                                }

                                // store each value at the comma
                                String[] individual_setting = responseString
                                        .split(",");

                                //
                                // Operations for each notification setting section
                                // responses should have at least 9 items in the array
                                // MOTION SENSOR
                                if (individual_setting.length > 8) {
                                    // Fields are taken by position, not by key: 0 ms, 1 me, 2 vs,
                                    // 3 vd, 4 hs, 5 ls, 6 ht, 7 lt. Each number is the text after
                                    // "=", so "me=50" gives 50. A reply with fewer than 9 fields
                                    // leaves every level and threshold at its previous value.
                                    if (motionDetection != null) {

                                        // set the motion detection values such as the boolean and threshold
                                        String ms = individual_setting[0];
                                        // Only the exact text "ms=1", in any case, turns detection
                                        // on. "ms=0" or any other text turns it off.
                                        motionDetection.booleanValue = ms.equalsIgnoreCase("ms=1");

                                        String me = individual_setting[1];
                                        int motionDetectThreshold = Integer.valueOf(me
                                                .split("=")[1]);


                                        // map the camera threshold to the seek bar position
                                        if (device.getProfile().isVTechCamera()) {
                                            // The camera reports this threshold in the opposite
                                            // direction to the 0–6 seek bar on isVTechCamera()
                                            // models. These bands mirror the table in
                                            // setMotionDetectionIfAvailable so a saved level reads
                                            // back unchanged. Example: level 2 is sent as "29",
                                            // and 29 falls in the "<= 29" band, giving 2 again. A
                                            // reading of exactly 1 is the only one that maps to 6.
                                            if (motionDetectThreshold == 1) {
                                                motionDetectThreshold = 6;
                                            }else {
                                                if (motionDetectThreshold <= 8) {
                                                    motionDetectThreshold = 5;
                                                }else if (motionDetectThreshold <= 15) {
                                                    motionDetectThreshold = 4;
                                                }else if (motionDetectThreshold <= 22) {
                                                    motionDetectThreshold = 3;
                                                }else if (motionDetectThreshold <= 29) {
                                                    motionDetectThreshold = 2;
                                                }else if (motionDetectThreshold <= 36) {
                                                    motionDetectThreshold = 1;
                                                }else {
                                                    motionDetectThreshold = 0;
                                                }
                                            }
                                        }else {
                                            // These bands map the reported threshold onto the 0–4
                                            // seek bar and match the send table in
                                            // setMotionDetectionIfAvailable (0→5, 1→10, 2→50,
                                            // 3→90, 4→95), so every sent value reads back as the
                                            // same level. Example: 50 lands in "<= 50" and becomes
                                            // 2. 95 is above 90 and becomes 4.
                                            if (motionDetectThreshold <= 5) {
                                                motionDetectThreshold = 0;
                                            } else if (motionDetectThreshold <= 10) {
                                                motionDetectThreshold = 1;
                                            } else if (motionDetectThreshold <= 50) {
                                                motionDetectThreshold = 2;
                                            } else if (motionDetectThreshold <= 90) {
                                                motionDetectThreshold = 3;
                                            } else {
                                                motionDetectThreshold = 4;
                                            }
                                        }

                                        motionDetection.intValue = motionDetectThreshold;
                                    }

                                    // SOUND SENSOR
                                    if (soundDetection != null) {
                                        // index accessing the array to get the value of the response
                                        String vs = individual_setting[2];
                                        // set the value to a boolean by doing a equalsIgnoreCase check on the string
                                        soundDetection.booleanValue = vs.equalsIgnoreCase("vs=1");

                                        String vd = individual_setting[3];
                                        int soundThreshold = Integer.valueOf(vd
                                                .split("=")[1]);

                                        // map the camera threshold to the seek bar position
                                        if (device.getProfile().isVTechCamera()) {
                                            // On isVTechCamera() models the level is stored one
                                            // lower so the 0–6 seek bar starts at 0.
                                            // setSoundDetectionIfAvailable adds the 1 back.
                                            // Example: the camera reports 4, the bar shows 3, and
                                            // saving 3 sends "4".
                                            soundThreshold--;
                                        }else {
                                            // These bands are inverted onto the 0–2 bar and match
                                            // the send table (0→80, 1→70, 2→25). Example: 70 reads
                                            // back as 1, 25 as 2, and 80 falls past 70 into 0.
                                            if (soundThreshold <= 25) {
                                                soundThreshold = 2;
                                            } else if (soundThreshold <= 70) {
                                                soundThreshold = 1;
                                            } else {
                                                soundThreshold = 0;
                                            }
                                        }
                                        // set the threshold value here.

                                        soundDetection.intValue = soundThreshold;
                                    }

                                    // TEMPERATURE SENSOR
                                    if (temperature != null) {

                                        // The high alarm lives in the secondary fields (hs at
                                        // index 4, ht at 6) and the low alarm in the primary ones
                                        // (ls at 5, lt at 7). setupTemperatureValueField and the
                                        // temperature dialog rely on that split.
                                        String hs = individual_setting[4];
                                        temperature.secondaryBooleanValue = hs
                                                .equalsIgnoreCase("hs=1");

                                        // get the threshold value
                                        String ht = individual_setting[6];
                                        int highTempThreshold = Integer
                                                .valueOf(ht.split("=")[1]);

                                        // if the values are 0, then the default high/low values shall be used
                                        if (highTempThreshold == 0)
                                            highTempThreshold = mActivity.getResources().getInteger(R.integer.default_high_temp_celcius);

                                        temperature.secondaryIntValue = highTempThreshold;

                                        String ls = individual_setting[5];
                                        temperature.booleanValue = ls
                                                .equalsIgnoreCase("ls=1");

                                        String lt = individual_setting[7];
                                        int lowTempThreshold = Integer
                                                .valueOf(lt.split("=")[1]);

                                        // A reported 0 counts as unset and is replaced by the
                                        // resource default, so 0 °C itself never appears as a
                                        // configured low threshold.
                                        if (lowTempThreshold == 0)
                                            lowTempThreshold = mActivity.getResources().getInteger(R.integer.default_low_temp_celcius);

                                        temperature.intValue = lowTempThreshold;

                                    }
                                }
                            }
                        }

                        // consolidated runOnUiThread function for when the settings have finished loading
                        // this way we update the list after all the data has been received, and all the values
                        // are set
                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                // These builders always produce a non-empty text, even when the
                                // reply failed. After one attempt shouldRefreshListChildValues
                                // treats the notifications as loaded, and they are not fetched
                                // again while this fragment lives.
                                setupSoundOrMotionValueField(soundDetection);
                                setupSoundOrMotionValueField(motionDetection);
                                setupTemperatureValueField(temperature);
                                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Builds "<detection> <level>[, <recording enabled>]" or "<detection> <off>". An intValue of
     * -1 means no level was read and the level is left out. Example: motion on at level 3 on other
     * models, with recording, gives detection, high, recording enabled.
     */
    private void setupSoundOrMotionValueField(ListChild notificationChild) {
        if (notificationChild != null) {
            String value = getSafeString(R.string.detection) + " ";
            if (notificationChild.booleanValue) {
                int threshold = notificationChild.intValue;
                if (threshold != -1) {
                    value += getHighMedLowStringFromInt(notificationChild, threshold);
                }

                // add whether recording is enabled (only used by motion detection)
                if (notificationChild.secondaryBooleanValue) {
                    value += ", " + getSafeString(R.string.recording_enabled);
                }
            } else {
                value += getSafeString(R.string.off);
            }
            // set the value equal to the current value string
            notificationChild.value = value;
        }
    }

    /**
     * Builds "<low> <t>, <high> <t>" in the user's unit, with <off> for a disabled side. Low uses
     * booleanValue and intValue, high the secondary pair.
     */
    private void setupTemperatureValueField(ListChild temperatureListChild) {
            if (temperatureListChild  != null) {
                String value = getSafeString(R.string.low) + " ";
                if (temperatureListChild.booleanValue) {
                    value += getTemperatureInRegionMeasurement(temperatureListChild.intValue);
                } else {
                    value += getSafeString(R.string.off);
                }
                value += ", " + getSafeString(R.string.high) + " ";
                if (temperatureListChild.secondaryBooleanValue) {
                    value += getTemperatureInRegionMeasurement(temperatureListChild.secondaryIntValue) + " ";
                } else {
                    value += getSafeString(R.string.off);
                }

                temperatureListChild.value = value;
            }
    }

    // motion detection uses a wider range of levels than sound detection, so it is mapped differently
    private String getHighMedLowStringFromInt(ListChild notificationChild, int levelInt) {
        // On isVTechCamera() models the 0–6 range splits as 0–1 low, 2–4 medium, 5–6 high. Other
        // models: motion 0–4 splits as 0–1 low, 2 medium, 3–4 high; sound 0–2 as 0 low, 1 medium,
        // 2 high.
        if (device.getProfile().isVTechCamera()) {
            return levelInt <= 1 ? getSafeString(R.string.low) : levelInt <= 4 ? getSafeString(R.string.medium)
                    : getSafeString(R.string.high);

        }else {
            return notificationChild.equals(motionDetection) ?

                    levelInt <= 1 ? getSafeString(R.string.low) : levelInt == 2 ? getSafeString(R.string.medium)
                            : getSafeString(R.string.high)
                    // rest are the normal values
                    : levelInt <= 0 ? getSafeString(R.string.low) : levelInt == 1 ? getSafeString(R.string.medium)
                    : getSafeString(R.string.high);
        }
    }

    //
    // Shows the motion detection dialog.
    // allows user to enable or diable motion detection, set the sensitivity, and
    // enable video recording when motion is detected
    private void showMotionDetectionDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_motion_detection, (ViewGroup) mActivity.findViewById(R.id.dialog_motiondetection_root));

        // View Elements
        final Switch detectSwitch;
        final Switch recordSwitch;
        final SeekBar detectSeekbar;

        // INSTANTIATE THE VIEW ELEMENTS
        detectSwitch = (Switch) layout.findViewById(R.id.dialog_motiondetection_detectSwitch);
        recordSwitch = (Switch) layout.findViewById(R.id.dialog_motiondetection_recordSwitch);
        detectSeekbar = (SeekBar) layout.findViewById(R.id.dialog_motiondetection_seekbar);

        // INSTANTIATE HOLDER VIEWS FOR THE SETTINGS
        final View seekbarHolder = layout.findViewById(R.id.dialog_motion_seekbarHolder);
        final View recordHolder = layout.findViewById(R.id.dialog_motion_recordHolder);

        // set the listeners for the views. Only the detect view needs to change the visibility of the screen
        detectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                // if the switch was just enabled, then show the sensitivity and recording options
                if (isChecked) {
                    seekbarHolder.setVisibility(View.VISIBLE);
                    recordHolder.setVisibility(View.VISIBLE);
                } else {
                    seekbarHolder.setVisibility(View.GONE);
                    recordHolder.setVisibility(View.GONE);
                }
            }
        });


        // SET THE VALUES OF THE VIEWS


        // SET VALUES FOR DETECT MOTION
        detectSwitch.setChecked(motionDetection.booleanValue);

        // set the recording switch only if motion detection is enabled
        if (motionDetection.booleanValue) {
            // Set before its listener is attached below, so this initial state neither starts the
            // subscription flow nor sends a command.
            recordSwitch.setChecked(motionDetection.secondaryBooleanValue);
        }

        // set up the checkbox so it can listen to changes after we set the initial check state
        recordSwitch.setOnCheckedChangeListener(motionRecordingCheckedChanged);

        // SET PROGRESS LEVELS
        // VTech cameras use a different range than other cameras
        if (device.getProfile().isVTechCamera()) {
            // The maximum must match the bands in getNotificationSettings and the send table in
            // setMotionDetectionIfAvailable: 0–6 on isVTechCamera() models, 0–4 otherwise.
            detectSeekbar.setMax(6);
        }else {
            detectSeekbar.setMax(4);
        }
        // An unread level of -1 is clamped by the SeekBar to 0.
        detectSeekbar.setProgress(motionDetection.intValue);


        // Instantiate the alert dialog
        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.detect_motion))
                .setView(layout)
                // set the positive button which is used to send the motion detection settings to the camera
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before any field changes so a failed command can restore
                        // everything in setMotionDetectionIfAvailable.
                        motionDetection.setOldCopy();
                        CameraSettingsFragment.this.motionDetection.booleanValue = detectSwitch
                                .isChecked();
                        CameraSettingsFragment.this.motionDetection.intValue = detectSeekbar
                                .getProgress();

                        setupSoundOrMotionValueField(motionDetection);

                        // send the new motion detection values to the camera
                        setMotionDetectionIfAvailable(detectSwitch.isChecked(), detectSeekbar.getProgress());

                        // if the motion detection isn't enabled, then we should change the subvalue of the park
                        // list child
                        if (park != null) {
                            if (!motionDetection.booleanValue) {
                                // Park text follows motion detection. While motion is on, park
                                // shows that motion detection must be off, matching
                                // getParkIfAvailable and showParkDialog.
                                park.value = (park.booleanValue ? getSafeString(R.string.on) : getSafeString(R.string.off));
                            }else {
                                park.value = getSafeString(R.string.motion_detection_must_be_off);
                            }
                        }

                        // notify the adapter that there were changes so it can redraw the view
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogPar, int whichPar) {
                        dialogPar.dismiss();
                    }
                })
                .show();

        // setChecked above only fires the listener when the state changes, so the starting
        // visibility of both holders is set explicitly here.
        if (motionDetection.booleanValue) {
            // now enabled, so enable the seek bar to appear
            seekbarHolder.setVisibility(View.VISIBLE);
            recordHolder.setVisibility(View.VISIBLE);
        } else {
            seekbarHolder.setVisibility(View.GONE);
            recordHolder.setVisibility(View.GONE);
        }
    }

    //
    // Sets the motion detection value for the camera
    //
    private void setMotionDetectionIfAvailable(final boolean motionDetectionEnabled, final int motionDetectionLevel) {
        setupSoundOrMotionValueField(motionDetection);

        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {

                // if the motion detection if switched off, then we need to also turn off the video recorder
                boolean success;
                String value;

                if (motionDetectionEnabled) { // turning detection on
                    // "zone=00" enables the motion detection area
                    value = "&grid=1x1&zone=00";
                } else { // turning detection off
                    // setting value to "zone=" to turn the motion detection off entirely
                    value = "&grid=1x1&zone=";

                    // Turn Off the recording parameter that is set in conjuction with motion detection
                    // This shall be turned off if motion detection is going to be disabled
                    device.sendCommandGetSuccess("set_recording_parameter", "01", null);
                    // Cleared on the background thread together with the "01" recording parameter,
                    // the same value the recording switch sends to turn recording off.
                    motionDetection.secondaryBooleanValue = false;
                }

                // SET MOTION DETECTION ENABLED/DISABLED AND THE NECESSARY AREAS OF EFFECT
                success = device.sendCommandGetSuccess("set_motion_area" + value, null, null);

                // SET SENSITIVITY TO THE PROGRESS LEVEL OF THE SEEK BAR
                // the string value will depend on the progress value on the seek bar
                String sensitivityValue = "";
                // Bar levels go back to camera thresholds. On isVTechCamera() models they run in
                // the opposite direction: 0→"50" up to 6→"1". Other models: 0→"5" up to 4→"95".
                // Both tables must stay in step with the bands in getNotificationSettings.
                if (device.getProfile().isVTechCamera()) {
                    switch (motionDetectionLevel) {
                        case 0:
                            sensitivityValue = "50";
                            break;
                        case 1:
                            sensitivityValue = "36";
                            break;
                        case 2:
                            sensitivityValue = "29";
                            break;
                        case 3:
                            sensitivityValue = "22";
                            break;
                        case 4:
                            sensitivityValue = "15";
                            break;
                        case 5:
                            sensitivityValue = "8";
                            break;
                        case 6:
                            sensitivityValue = "1";
                            break;
                    }
                }else {
                    switch (motionDetectionLevel) {
                        case 0:
                            sensitivityValue = "5";
                            break;
                        case 1:
                            sensitivityValue = "10";
                            break;
                        case 2:
                            sensitivityValue = "50";
                            break;
                        case 3:
                            sensitivityValue = "90";
                            break;
                        case 4:
                            sensitivityValue = "95";
                            break;
                    }
                }
                // Only the motion area result decides the message and the revert. The sensitivity
                // result is not checked.
                device.sendCommandGetSuccess("set_motion_sensitivity", sensitivityValue, null);

                // set up the responses
                final String responseMessage;
                final boolean shouldRevert;
                if (success) {
                    responseMessage = getSafeString(R.string.motion_detection_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.motion_detection_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            motionDetection.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Listener for the motion video recording switch
    // enabling recording runs the subscription flow, disabling it sends the command to the camera
    CompoundButton.OnCheckedChangeListener motionRecordingCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // Turning recording on runs the subscription flow, and the switch stays on only if
            // that flow reports success.
            if (isChecked) { // turning video recording on
                enableMotionVideoRecording(buttonView);
            } else { // turning video recording off

                final Dialog mDialog = ProgressDialog.show(mActivity, null, getSafeString(R.string.disabling_motion_video_recording));

                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // "01" is the recording parameter used to turn recording off, the same
                        // value setMotionDetectionIfAvailable sends.
                        final boolean success = device.sendCommandGetSuccess("set_recording_parameter", "01", null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                // the switch stays checked if disabling failed
                                // set the oncheckedchange listener to null to prevent this change from sending another command to device
                                buttonView.setOnCheckedChangeListener(null);
                                // On success the switch goes off. On failure it flips back on
                                // without re-entering this listener.
                                buttonView.setChecked(!success);

                                // now that the value has been set, we set the onchanged listener back
                                buttonView.setOnCheckedChangeListener(motionRecordingCheckedChanged);
                                mDialog.dismiss();

                                // set the value for the buttonView
                                motionDetection.secondaryBooleanValue = buttonView.isChecked();
                                setupSoundOrMotionValueField(motionDetection);
                                ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        }
    };

    private void enableMotionVideoRecording(final CompoundButton buttonView) {
        // show a progress dialog while the subscription flow runs
        ProgressDialog progressDialog = null;

        if (null != mActivity) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getSafeString(R.string.enabling));
            progressDialog.show();

        }

        // final copy for use inside the background runnable
        final ProgressDialog finalProgressDialog = progressDialog;
        // Runs in the background because doSubscriptionFlow and the device list update both block
        // on get().
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                final boolean shouldEnableMVR = doSubscriptionFlow();

                // try and force reload the current plan so we can get the new subscription
                try {
                    // Waited on only so currentPlan can show a plan the flow may have changed. Any
                    // failure is ignored and the plan text is rebuilt either way.
                    DeviceSingleton.INSTANCE$.update(false).get();
                }catch(Exception e) {

                }

                if (currentPlan != null) {
                    currentPlan.value = getSubscriptionPlanText();
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (null != finalProgressDialog) {
                            finalProgressDialog.hide();
                        }

                        // enable or disable the switch on both responses
                        // set the oncheckedchange listener to null to prevent this change from sending another command to device
                        buttonView.setOnCheckedChangeListener(null);
                        // The switch ends up matching the flow's result, whatever state the user
                        // left it in.
                        buttonView.setChecked(shouldEnableMVR);

                        // now that the value has been set, we set the onchanged listener back
                        buttonView.setOnCheckedChangeListener(motionRecordingCheckedChanged);

                        // set the value for the buttonView
                        motionDetection.secondaryBooleanValue = buttonView.isChecked();
                        setupSoundOrMotionValueField(motionDetection);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Uses the global api key and this device to perform the subscription flow.
     * @return the result of the subscription wizard verification, false if it could not be run
     */
    private boolean doSubscriptionFlow() {
        boolean success = false;

        if (mActivity != null) {

            SubscriptionWizard subWizard;
            String saved_token = Global.getApiKey(mActivity);

            if(saved_token == null){
                success = false;
            }else{

                // Blocks the calling thread until verification finishes, so this must not run on
                // the UI thread. Any exception counts as not subscribed.
                subWizard = new SubscriptionWizard(saved_token, mActivity, device);
                try {
                    // wait for the result of the subscription wizard on this thread
                    success = (Boolean) subWizard.verify().get();
                } catch (Exception e) {
                    // pass, leaving success as false
                }
            }

        }

        return success;
    }


    //
    // Show the sound Detection Dialog
    //
    private void showSoundDetectionDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_sound_detection, (ViewGroup) mActivity.findViewById(R.id.dialog_sounddetection_root));

        // View Elements
        final Switch detectSwitch;
        final SeekBar detectSeekbar;

        // INSTANTIATE THE VIEW ELEMENTS
        detectSwitch = (Switch) layout.findViewById(R.id.dialog_sounddetection_detectSwitch);
        detectSeekbar = (SeekBar) layout.findViewById(R.id.dialog_sounddetection_seekbar);

        // INSTANTIATE HOLDER VIEWS FOR THE SETTINGS
        final View seekbarHolder = layout.findViewById(R.id.dialog_sound_seekbarHolder);

        // set the listeners for the views. Only the detect view needs to change the visibility of the screen
        detectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

                // if the switch was just enabled, then show the sensitivity slider
                if (isChecked) {

                    seekbarHolder.setVisibility(View.VISIBLE);
                } else {
                    seekbarHolder.setVisibility(View.GONE);
                }
            }
        });

        // SET THE VALUES OF THE VIEWS

        // SET VALUES FOR DETECT SOUND
        detectSwitch.setChecked(soundDetection.booleanValue);

        // SET PROGRESS LEVELS
        if (device.getProfile().isVTechCamera()) {
            // 0–6 on isVTechCamera() models and 0–2 otherwise, matching the sound bands in
            // getNotificationSettings.
            detectSeekbar.setMax(6);
        }else {
            detectSeekbar.setMax(2);
        }
        detectSeekbar.setProgress(soundDetection.intValue);

        // Instantiate the alert dialog
        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.detect_sound))
                .setView(layout)
                // set the positive button which is used to send the sound detection settings to the camera
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        soundDetection.setOldCopy();
                        CameraSettingsFragment.this.soundDetection.booleanValue = detectSwitch
                                .isChecked();
                        CameraSettingsFragment.this.soundDetection.intValue = detectSeekbar
                                .getProgress();
                        soundDetection.value = getHighMedLowStringFromInt(soundDetection, detectSeekbar
                                .getProgress());

                        setupSoundOrMotionValueField(soundDetection);

                        setSoundDetectionIfAvailable(detectSwitch.isChecked(), detectSeekbar.getProgress());

                        // notify the adapter that there were changes so it can redraw the view
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogPar, int whichPar) {
                        dialogPar.dismiss();
                    }
                })
                .show();

        if (soundDetection.booleanValue) {
            // now enabled, so enable the seek bar to appear
            seekbarHolder.setVisibility(View.VISIBLE);
        } else {
            seekbarHolder.setVisibility(View.GONE);
        }
    }

    private void setSoundDetectionIfAvailable(final boolean soundDetectionEnabled, final int soundDetectionThreshold) {

        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success;

                String command;
                if (soundDetectionEnabled) {
                    command = "vox_enable";
                } else {
                    command = "vox_disable";
                }
                // When detection is enabled, the reported outcome is the threshold command's
                // result below. When disabled, it is the vox_disable result.
                success = device.sendCommandGetSuccess(command, null, null);

                // set the sound threshold
                // the string value will depend on the progress value on the seek bar
                String soundThreshold = "";

                if (device.getProfile().isVTechCamera()) {
                    // Levels 0–6 are sent as 1–7, undoing the minus one in
                    // getNotificationSettings.
                    soundThreshold = String.valueOf(soundDetectionThreshold + 1);
                }else {
                    // Level 0 → "80", 1 → "70", 2 → "25". These are the inverse of the sound bands
                    // in getNotificationSettings.
                    switch (soundDetectionThreshold) {
                        case 0:
                            soundThreshold = "80";
                            break;
                        case 1:
                            soundThreshold = "70";
                            break;
                        case 2:
                            soundThreshold = "25";
                            break;
                    }
                }

                // only set the threshold if sound detection is enabled
                if (soundDetectionEnabled) {
                    success = device.sendCommandGetSuccess("vox_set_threshold", soundThreshold, null);
                }

                // set up the responses
                final String responseMessage;
                final boolean shouldRevert;
                if (success) {
                    responseMessage = getSafeString(R.string.sound_detection_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.sound_detection_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            soundDetection.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Temperature detection dialog
    // allows user to set a low and high temperature threshold and enable or disable each of them
    //
    private void showTemperatureDetectionDialog() {

        // int_tempUnit 1 means Celsius and is the default. getTemperatureInRegionMeasurement reads
        // the same setting.
        boolean isCelsius = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).getInt("int_tempUnit", 1) == 1;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_temperature_detection, (ViewGroup) mActivity.findViewById(R.id.dialog_temperaturedetection_root));

        // View Elements
        final NumberPicker lowPicker;
        final NumberPicker highPicker;
        final Switch lowSwitch;
        final Switch highSwitch;
        final ImageView lowImage;
        final ImageView highImage;

        // INSTANTIATE THE VIEW ELEMENTS
        lowPicker = (NumberPicker) layout.findViewById(R.id.dialog_temperaturedetection_lowPicker);
        highPicker = (NumberPicker) layout.findViewById(R.id.dialog_temperaturedetection_highPicker);
        lowSwitch = (Switch) layout.findViewById(R.id.dialog_temperaturedetection_lowSwitch);
        highSwitch = (Switch) layout.findViewById(R.id.dialog_temperaturedetection_highSwitch);
        lowImage = (ImageView) layout.findViewById(R.id.dialog_temperaturedetection_lowImage);
        highImage = (ImageView) layout.findViewById(R.id.dialog_temperaturedetection_highImage);

        // the number pickers shouldn't have descendent focus.
        lowPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        highPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // the switches change the image next to them
        lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                changeLowLayout(lowImage, isChecked);
            }
        });

        highSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                changeHighLayout(highImage, isChecked);
            }
        });

        // SET THE VALUES OF THE VIEWS
        lowSwitch.setChecked(temperature.booleanValue);
        highSwitch.setChecked(temperature.secondaryBooleanValue);

        // SET LOW/HIGH MIN/MAX VALUES
        lowPicker.setMinValue(getTemperatureInRegionMeasurement(mActivity.getResources().getInteger(R.integer.minimum_low_temp_celcius)));
        lowPicker.setMaxValue(getTemperatureInRegionMeasurement(mActivity.getResources().getInteger(R.integer.maximum_low_temp_celcius)));
        lowPicker.setValue(getTemperatureInRegionMeasurement(temperature.intValue));
        lowPicker.setWrapSelectorWheel(false); // set the selector wheel so it doesnt go back to beginning if hitting max/min value

        highPicker.setMinValue(getTemperatureInRegionMeasurement(mActivity.getResources().getInteger(R.integer.minimum_high_temp_celcius)));
        highPicker.setMaxValue(getTemperatureInRegionMeasurement(mActivity.getResources().getInteger(R.integer.maximum_high_temp_celcius)));
        highPicker.setValue(getTemperatureInRegionMeasurement(temperature.secondaryIntValue));
        highPicker.setWrapSelectorWheel(false);

        // Instantiate the alert dialog
        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.temperature_detection))
                .setView(layout)
                // set the positive button which is used to send the temperature settings to the camera
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        temperature.setOldCopy();

                        int lowThreshold = lowPicker.getValue();
                        int highThreshold = highPicker.getValue();

                        // The pickers show Fahrenheit in that unit, so values go back to Celsius
                        // before being stored and sent. Example: 86 °F becomes 30 °C.
                        if (!isCelsius) {
                            lowThreshold = convertFtoC(lowPicker.getValue());
                            highThreshold = convertFtoC(highPicker.getValue());
                        }

                        // Low goes in the primary fields and high in the secondary ones, as in
                        // getNotificationSettings.
                        temperature.booleanValue = lowSwitch.isChecked();
                        temperature.secondaryBooleanValue = highSwitch.isChecked();
                        temperature.intValue = lowThreshold;
                        temperature.secondaryIntValue = highThreshold;

                        setupTemperatureValueField(temperature);

                        setTemperatureDetectionIfAvailable(lowSwitch.isChecked(), highSwitch.isChecked(), lowThreshold, highThreshold);

                        // notify the adapter that there were changes so it can redraw the view
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogPar, int whichPar) {
                        dialogPar.dismiss();
                    }
                })
                .show();

        changeLowLayout(lowImage, temperature.booleanValue);
        changeHighLayout(highImage, temperature.secondaryBooleanValue);
    }

    private void setTemperatureDetectionIfAvailable(final boolean lowEnabled, final boolean highEnabled, final int lowThreshold, final int highThreshold) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                boolean success, success2;

                final String responseMessage;
                final boolean shouldRevert;

                String tempLowEnable = "";
                String tempHighEnable = "";
                if (lowEnabled) {
                    tempLowEnable = "1";
                } else {
                    tempLowEnable = "0";
                }

                if (highEnabled) {
                    tempHighEnable = "1";
                } else {
                    tempHighEnable = "0";
                }

                // The enable results are ignored. Only the two threshold commands, sent in
                // Celsius, decide the message and the revert.
                device.sendCommandGetSuccess("set_temp_lo_enabled", tempLowEnable, null);
                device.sendCommandGetSuccess("set_temp_hi_enabled", tempHighEnable, null);
                success = device.sendCommandGetSuccess("set_temp_low_threshold", String.valueOf(lowThreshold), null);
                success2 = device.sendCommandGetSuccess("set_temp_hi_threshold", String.valueOf(highThreshold), null);

                if (success && success2) {
                    responseMessage = getSafeString(R.string.temperature_detection_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.temperature_detection_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            temperature.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private String getSafeString(int stringResourceId) {
        // Returns "" while detached so background callbacks can build texts after the user leaves
        // without throwing.
        return mActivity != null ? mActivity.getString(stringResourceId) : "";
    }

    private void changeLowLayout(ImageView temperatureWidget, boolean tempSwitch){

        // change the circle image color
        if (tempSwitch){
            temperatureWidget.setImageResource(R.drawable.blue_circle);
        }else{
            temperatureWidget.setImageResource(R.drawable.grey_circle);
        }
    }

    private void changeHighLayout(ImageView temperatureWidget, boolean tempSwitch){
        // change the circle image color
        if (tempSwitch){
            temperatureWidget.setImageResource(R.drawable.red_circle);
        }else{
            temperatureWidget.setImageResource(R.drawable.grey_circle);
        }
    }

    private int getTemperatureInRegionMeasurement(int temperatureValue){

        SharedPreferences prefs = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        // Values are kept in Celsius and only converted for display when int_tempUnit is not 1.
        Boolean is_celcius = prefs.getInt("int_tempUnit", 1) == 1;

        if(!is_celcius){
            return convertCtoF(temperatureValue);
        }else{
            return temperatureValue;
        }
    }

	private int convertFtoC(int fahrenheit){
		// (f − 32) × 5 is integer arithmetic; the division by 9f is done in float and rounded.
		// Example: 33 °F gives 5/9 ≈ 0.56, which rounds to 1. 86 °F gives 30.
		return Math.round((fahrenheit - 32) * 5 / 9f);
	}

    private int convertCtoF(int celcius) {
        // c × 9 is integer arithmetic; the division by 5f and the +32 are float, then rounded.
        // Example: 30 °C gives 86, and −1 °C gives 30.2, which rounds to 30.
        return Math.round((celcius * 9 / 5f) + 32);
    }

	//
	// Show the park mode dialog.
	// the user can enable or disable park mode and set the park timer
	//
	private void showParkDialog() {
		// Check if motion detection is active. Must be deactivate to use park mode
		if (motionDetection.booleanValue) {
			// Park cannot be changed while motion detection is on, so only a notice is shown.
			mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.park_title))
					.setMessage(getSafeString(R.string.motion_detection_must_be_off_full))
					.setPositiveButton(getSafeString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}else {
			final String [] values = {getSafeString(R.string.on), getSafeString(R.string.off)};

			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_list_and_progress, (ViewGroup) mActivity.findViewById(R.id.dialog_listprogress_root));

			// View Elements
			final SeekBar seekBar;
			final ListView listView;
			final TextView secondaryText, thirdText;

			// Instantiates the view elements
			seekBar = (SeekBar) layout.findViewById(R.id.dialog_listprogress_seekbar);
			listView = (ListView) layout.findViewById(R.id.dialog_listprogress_listview);
			secondaryText = (TextView) layout.findViewById(R.id.dialog_listprogress_secondaryText);
			thirdText = (TextView) layout.findViewById(R.id.dialog_listprogress_thirdText);

			// default the park timer if it hasn't been retrieved
			if (park.secondaryIntValue == -1) {
				// 30 minutes is used when the timer was never read. It equals the bar's top value.
				park.secondaryIntValue = 30;
			}

			// Sets the values for the second text view
			secondaryText.setText(getSafeString(R.string.park_timer));
			thirdText.setVisibility(View.VISIBLE);
			thirdText.setText(String.format(getSafeString(R.string.park_timer_value), park.secondaryIntValue));

			// sets the adapter and item click listener for the list view
			listView.setAdapter(new ArrayAdapter(mActivity, android.R.layout.simple_list_item_single_choice, values));
			listView.setItemsCanFocus(true);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Row 0 is on and row 1 off, following values.
			listView.setItemChecked(park.booleanValue ? 0 : 1, true);

			// The bar runs 0–29 and stands for minutes 1–30, one more than the progress. Example:
			// progress 4 shows and sends 5 minutes.
			seekBar.setMax(29);
			// continue to display the old intValue unless it was never changed from -1
			if (park.secondaryIntValue != -1) {
				seekBar.setProgress(park.secondaryIntValue - 1);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					thirdText.setText(String.format(getSafeString(R.string.park_timer_value), progress + 1));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					//Nothing needs to be done here, but we must implement this
                }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					//Nothing needs to be done here, but we must implement this
                }
			});

			mAlertDialog = new AlertDialog.Builder(mActivity)
					.setTitle(getSafeString(R.string.park_title))
					.setView(layout)
					.setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
                            park.setOldCopy();

							int selectedPosition = listView.getCheckedItemPosition();

							boolean isEnabled = (selectedPosition == 0);

							// set the boolean and int values right here
							park.booleanValue = isEnabled;
                            // add 1 to the value because the seek bar starts at 0
                            park.secondaryIntValue = seekBar.getProgress() + 1;

                            // set the values and string value of the camera.
                            park.value = isEnabled ? getSafeString(R.string.on) : getSafeString(R.string.off);

							// The timer leaves here in minutes. setParkIfAvailable converts it to
							// seconds.
							setParkIfAvailable(isEnabled, seekBar.getProgress() + 1);
							((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
						}
					})
					.setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	//
	// get the park mode value and park timer from the camera
	//
	private void getParkIfAvailable() {
		if (park != null) {
            if (shouldRefreshListChildValues(park)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_cam_park", null, null);

                        // On/off and the timer are posted separately. Only the second post hides
                        // the progress bar, so the bar covers both reads.
                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                // If the reply is not an integer, park.value stays "" and the next
                                // expand reads it again.
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        // Only 1 counts as on. Any other integer is off.
                                        boolean isActivated = ((Integer) response.getSecond()).intValue() == 1;

                                        park.booleanValue = isActivated;

                                        // park mode can only be shown as on/off if motion detection is off
                                        if (!motionDetection.booleanValue) {
                                            park.value = isActivated ? getSafeString(R.string.on) : getSafeString(R.string.off);
                                        }else {
                                            park.value = getSafeString(R.string.motion_detection_must_be_off);
                                        }

                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }
                            }
                        });

                        // Now that the on/off is loaded, retrieve the amount of time the system waits before
                        // returning to park mode after being moved
                        Pair<String, Object> response2 = device.sendCommandGetValue("get_park_timer", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response2 != null) {
                                    if (response2.getSecond() instanceof Integer) {
                                        int parkInSeconds = (Integer) response2.getSecond();

                                        // convert the time to minutes
                                        // store this value as a secondary integer value for the park mode
                                        if (parkInSeconds >= 60) {
                                            // The camera keeps seconds, and integer division drops
                                            // the rest. Example: 90 s shows as 1 minute. Anything
                                            // under 60 s is shown as 15 minutes.
                                            park.secondaryIntValue = parkInSeconds / 60;
                                        } else {
                                            park.secondaryIntValue = 15; // this value will correspond to the default park timer value of 15
                                        }
                                    }
                                }
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
		}
	}

	//
	// Sets the park mode and the park timer (in minutes) on the camera
	//
	private void setParkIfAvailable(final boolean isEnabled, final int parkTimer) {
		AsyncPackage.doInBackground(new Runnable() {
			@Override
			public void run() {
				int parkEnabledCode;

				if (isEnabled) {
					parkEnabledCode = 1;
				} else {
					parkEnabledCode = 0;
				}

				// Example: 30 minutes becomes 1800. The bar range 1–30 sends 60–1800.
				int parkTimerInSeconds = parkTimer * 60;

                // get both responses from the camera
                boolean isSuccessful1 = device.sendCommandGetSuccess("set_cam_park", "" + parkEnabledCode, null);
                boolean isSuccessful2 = device.sendCommandGetSuccess("set_park_timer", "" + parkTimerInSeconds, null);

				final String responseMessage;
				final boolean shouldRevert;
				if (isSuccessful1 && isSuccessful2) { // both messages are successful
					responseMessage = getSafeString(R.string.park_settings_changed);
                    shouldRevert = false;

				}else {
					responseMessage = getSafeString(R.string.park_mode_change_failed);
                    shouldRevert = true;
                }

				runOnUiThreadIfVisible(new Runnable() {
					@Override
					public void run() {
                        if (shouldRevert) {
                            park.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
						Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	//
	// Show the night vision dialog.
	// allows user to choose between auto vision, on, off
	// Also allow user to set the brightness of the night vision light.
	//
	private void showNightVisionDialog() {
		final String [] values = {getSafeString(R.string.auto), getSafeString(R.string.on), getSafeString(R.string.off)};

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_list_and_progress, (ViewGroup) mActivity.findViewById(R.id.dialog_listprogress_root));

        // View Elements
        final SeekBar seekBar;
        final ListView listView;
        final TextView secondaryText;

        // Instantiates the view elements
        seekBar = (SeekBar) layout.findViewById(R.id.dialog_listprogress_seekbar);
        listView = (ListView) layout.findViewById(R.id.dialog_listprogress_listview);
        secondaryText = (TextView) layout.findViewById(R.id.dialog_listprogress_secondaryText);

		// Sets the values for the second text view
		secondaryText.setText(getSafeString(R.string.intensity));

		// sets the adapter and item click listener for the list view
		listView.setAdapter(new ArrayAdapter(mActivity, android.R.layout.simple_list_item_single_choice, values));
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Rows are 0 auto, 1 on, 2 off, so the mode number from the camera is used directly as the
		// row.
		listView.setItemChecked(nightVision.intValue, true);

		// Progress 0–98 is sent as intensity 1–99.
		seekBar.setMax(98);
		// continue to display the old intValue unless it was never changed from -1
		if (nightVision.secondaryIntValue != -1) {
			seekBar.setProgress(nightVision.secondaryIntValue);
		}

		mAlertDialog = new AlertDialog.Builder(mActivity)
				.setTitle(getSafeString(R.string.night_vision_mode))
				.setView(layout)
				.setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
                        nightVision.setOldCopy();
						int selectedPosition = listView.getCheckedItemPosition();

                        // set the night vision int value and the string value
						nightVision.intValue = selectedPosition;
                        nightVision.secondaryIntValue = seekBar.getProgress();
                        nightVision.value = getNightVisionStringFromIntValue(selectedPosition);

						// Intensity is sent as progress + 1 while secondaryIntValue keeps the raw
						// progress. Example: progress 49 is sent as 50.
						setNightVisionIfAvailable(selectedPosition, seekBar.getProgress() + 1);
						((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
					}
				})
				.setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
                .show();
    }

	//
	// Get the nightvision values from the camera
	// sets the intValue as the night vision mode and the secondaryIntValue as the intensity
	//
	private void getNightVisionIfAvailable() {
		if (nightVision != null) {
            if (shouldRefreshListChildValues(nightVision)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_night_vision", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        int nightVisionMode = (Integer) response.getSecond();

                                        nightVision.intValue = nightVisionMode;
                                        // NEED TO ALSO SET THE LIST CHILD STRING VALUE
                                        nightVision.value = getNightVisionStringFromIntValue(nightVisionMode);

                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }
                            }
                        });

                        // now retrieve the intensity of the LED
                        Pair<String, Object> response2 = device.sendCommandGetValue("get_ir_pwm", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response2 != null) {
                                    // check if value is an integer
                                    if (response2.getSecond() instanceof Integer) {
                                        int nightVisionIntensity = (Integer) response2.getSecond();
                                        nightVision.secondaryIntValue = nightVisionIntensity;
                                    }
                                }

                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
	}

	//
	// sets the night vision value
	//
	private void setNightVisionIfAvailable(final int nightVisionMode, final int nightVisionIntensity) {
		AsyncPackage.doInBackground(new Runnable() {
			@Override
			public void run() {
                Pair<String, Object> in1, in2;
                in1 = device.sendCommandGetValue("set_night_vision", "" + nightVisionMode, null);
                in2 = device.sendCommandGetValue("set_ir_pwm", "" + nightVisionIntensity, null);

                int iResponse1 = -1;
                int iResponse2 = -1;
                // read the integer responses
                if (in1 != null) {
                    if (in1.getSecond() instanceof Integer)
                        iResponse1 = (Integer)in1.getSecond();
                }
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer)in2.getSecond();
                }
                final String responseMessage;
                final boolean shouldRevert;

                // Any integer reply counts as success except -1. A null or non-integer reply keeps
                // the -1 and reverts.
                if (iResponse1 != -1 && iResponse2 != -1) { // checks that both responses succeeded
                    responseMessage = getSafeString(R.string.night_vision_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.nightvision_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            nightVision.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private String getNightVisionStringFromIntValue(int nightVisionMode) {
        String[] nightVisionModes = getResources().getStringArray(R.array.night_vision_modes);

        // gets the value of the string in list. retrieves the night vision value as a string from the arrays
        return nightVisionMode < nightVisionModes.length && nightVisionMode >= 0 ? nightVisionModes[nightVisionMode] : "";
    }

	//
	// Show the contrast dialog for VTech cameras
	//
	private void showContrastDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_seekbar, (ViewGroup) mActivity.findViewById(R.id.dialog_seekbar_root));

        //
        // INSTANTIATE THE VIEW COMPONENTS
        //
        final SeekBar seekBar;
        final TextView title;
        final TextView value;

        seekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar_seekbar);
        title = (TextView) layout.findViewById(R.id.dialog_seekbar_textTitle);
        value = (TextView) layout.findViewById(R.id.dialog_seekbar_textValue);

        //
        // SETUP THE VALUES FOR THE DIALOG
        //

        setupSeekbarDialogValues(contrast, seekBar, 10, value);

        title.setText(getSafeString(R.string.dialog_contrast));

        //
        // BUILD THE ALERT DIALOG
        //

        mAlertDialog = new AlertDialog.Builder(mActivity).setView(layout)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        contrast.setOldCopy();
                        // read the value shown next to the seek bar
                        int contrastValue = 0;
                        try {
                        	// The number is read back from the label beside the bar, which
                        	// setupSeekbarDialogValues keeps at progress + 1. A label that does
                        	// not parse gives 0.
                        	contrastValue = Integer.valueOf(value.getText().toString());
                        } catch(NumberFormatException nfe) {
                        	// leave out empty string entered
                        }

                        // store the value in string format and the int format
                        contrast.value = String.valueOf(contrastValue);
                        contrast.intValue = contrastValue;

                        // update the UI
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();

                        // The list already shows the new value. setContrastIfAvailable rolls it
                        // back if the camera rejects it.
                        setContrastIfAvailable(contrastValue);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

	//
	// Get the contrast value of the camera
	// this is VTech camera only
	//
	private void getContrastIfAvailable() {
        if (contrast != null) {
            if (shouldRefreshListChildValues(contrast)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_contrast", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        contrast.intValue = (Integer) response.getSecond();

                                        // store the int value as a string in value
                                        contrast.value = String.valueOf(contrast.intValue);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }

                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
	}

	//
	// Sets the contrast value on the camera
	//
	private void setContrastIfAvailable(final int contrastToSet) {
		AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;
                in2 = device.sendCommandGetValue("set_contrast", "" + contrastToSet, null);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer)in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.contrast_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.contrast_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            contrast.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

	//
	// Show Volume Dialog box
	//
	private void showVolumeDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_seekbar, (ViewGroup) mActivity.findViewById(R.id.dialog_seekbar_root));

        //
        // INSTANTIATE THE VIEW COMPONENTS
        //
        final SeekBar seekBar;
        final TextView title;
        final TextView value;

        seekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar_seekbar);
        title = (TextView) layout.findViewById(R.id.dialog_seekbar_textTitle);
        value = (TextView) layout.findViewById(R.id.dialog_seekbar_textValue);

        //
        // SETUP THE VALUES FOR THE DIALOG
        //

        setupSeekbarDialogValues(volume, seekBar, 7, value);

        title.setText(getSafeString(R.string.dialog_volume));

        //
        // BUILD THE ALERT DIALOG
        //

        mAlertDialog = new AlertDialog.Builder(mActivity).setView(layout)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        volume.setOldCopy();
                        int fieldValue = 0;
                        // An empty label leaves 0.
                        if (!value.getText().toString().isEmpty()) {
                            try {
                                fieldValue = Integer.valueOf(value.getText().toString());
                            } catch(NumberFormatException nfe) {
                                // leave out empty string entered
                            }
                        }

                        long firmwareVersion = 0;
                        try {
                            // Dots are removed before parsing. Example: "1.19.00" becomes 11900. A
                            // version that does not parse counts as 0 and takes the offset branch
                            // below.
                            firmwareVersion = Long.valueOf(device.getProfile().getFirmwareVersion().replace(".", ""));
                        } catch(Exception ex) {

                        }

                        // newer non-VTech firmware uses the value directly, others are offset by 21
                        if (firmwareVersion >= 11900 && !device.getProfile().isVTechCamera()) {
                            // Models other than isVTechCamera() with firmware 11900 or later take
                            // the bar value 1–7 as is. All others get 21 added. Example: 4 is sent
                            // as 25.
                            volume.intValue = fieldValue;
                        }else {
                            volume.intValue = fieldValue + 21;
                        }

                        // The list shows the bar value, while intValue holds the value actually
                        // sent.
                        volume.value = String.valueOf(fieldValue);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        setVolumeIfAvailable(volume.intValue);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

	//
	// gets the volume value from the camera
	//
	private void getVolumeIfAvailable() {
        if (volume != null) {
            if (shouldRefreshListChildValues(volume)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_spk_volume", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {

                                        int value = (Integer)response.getSecond();

                                        long firmwareVersion = 0;
                                        try {
                                            firmwareVersion = Long.valueOf(device.getProfile().getFirmwareVersion().replace(".", ""));
                                        } catch(Exception ex) {

                                        }

                                        // older firmware, and VTech cameras, report the volume offset by
                                        // 21, as it is set
                                        if (firmwareVersion < 11900 || device.getProfile().isVTechCamera()) {// old cam
                                            // Example: a reported 25 is shown as 4.
                                            value -= 21;
                                        }

                                        // store the seek bar value in the intValue field
                                        volume.intValue = value;

                                        // set the list child string value
                                        volume.value = String.valueOf(volume.intValue);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }

                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
	}

    //
    // set volume if camera is available
    //
	private void setVolumeIfAvailable(final int volumeToSet) {
		AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;
                // The volume goes in the third argument here, not the second as in the other set
                // commands of this class.
                in2 = device.sendCommandGetValue("set_spk_volume", null, "" + volumeToSet);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer)in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.volume_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.volume_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            volume.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Show the brighness dialog. VTech cameras use a different number of values than other cameras.
    //
    private void showBrightnessDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_seekbar, (ViewGroup) mActivity.findViewById(R.id.dialog_seekbar_root));

        //
        // INSTANTIATE THE VIEW COMPONENTS
        //
        final SeekBar seekBar;
        final TextView title;
        final TextView value;

        seekBar = (SeekBar) layout.findViewById(R.id.dialog_seekbar_seekbar);
        title = (TextView) layout.findViewById(R.id.dialog_seekbar_textTitle);
        value = (TextView) layout.findViewById(R.id.dialog_seekbar_textValue);

        //
        // SETUP THE VALUES FOR THE DIALOG
        //

        if (device.getProfile().isVTechCamera()) {
            // Brightness runs 1–10 on isVTechCamera() models and 1–8 otherwise. The bar itself is
            // zero-based.
            setupSeekbarDialogValues(brightness, seekBar, 10, value);
        }else {
            setupSeekbarDialogValues(brightness, seekBar, 8, value);
        }

        title.setText(getSafeString(R.string.dialog_brightness));

        //
        // BUILD THE ALERT DIALOG
        //

        mAlertDialog = new AlertDialog.Builder(mActivity).setView(layout)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        brightness.setOldCopy();
                        // read the value shown next to the seek bar
                        int brightnessValue = 0;
                        try {
                        	brightnessValue = Integer.valueOf(value.getText().toString());
                        } catch (NumberFormatException nfe) {}

                        // store the value in string format and the int format
                        brightness.value = String.valueOf(brightnessValue);
                        brightness.intValue = brightnessValue;

                        // update the UI
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();

                        setBrightnessIfAvailable(brightnessValue);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    //
    // get the brightness of the camera
    //
    private void getBrightnessIfAvailable() {
        if (brightness != null) {
            if (shouldRefreshListChildValues(brightness)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_brightness", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        brightness.intValue = (Integer) response.getSecond();

                                        // store this value directly in the value field
                                        brightness.value = String.valueOf(brightness.intValue);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    //
    // set brightness if cam available
    //
    private void setBrightnessIfAvailable(final int brightnessToSet) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;
                in2 = device.sendCommandGetValue("set_brightness", "" + brightnessToSet, null);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer)in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.brightness_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.brightness_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            brightness.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Show the ceiling mount dialog
    // allows user to flip camera either on or off. basically displays the view upside down
    //
    private void showCeilingMountDialog() {
        final String [] values = {getSafeString(R.string.on), getSafeString(R.string.off)};

        // Row 0 is on and row 1 off.
        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getSafeString(R.string.enabling_will_flip_image_180))
                .setSingleChoiceItems(values, !ceilingMount.booleanValue ? 1 : 0, null)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ceilingMount.setOldCopy();

                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                        // if the selected item is on, then true will be the result, else false
                        boolean isEnabled = (selectedPosition == 0);

                        ceilingMount.booleanValue = isEnabled;

                        // set the ceiling mount value
                        ceilingMount.value = isEnabled ? getSafeString(R.string.on) : getSafeString(R.string.off);

                        setCeilingMountIfAvailable(isEnabled);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    //
    // get the ceiling mount from an integer value
    // if the return is 1, then its enabled, otherwise not
    //
    private void getCeilingMountIfAvailable() {
        if (ceilingMount != null) {
            if (shouldRefreshListChildValues(ceilingMount)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("value_flipup", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        // Only 1 counts as flipped.
                                        boolean isActivated = ((Integer) response.getSecond()).intValue() == 1;

                                        ceilingMount.booleanValue = isActivated;

                                        ceilingMount.value = isActivated ? getSafeString(R.string.on) : getSafeString(R.string.off);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    //
    // Set the ceiling mount value as true or false
    //
    private void setCeilingMountIfAvailable(final boolean orientation) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;
                int code;
                if (orientation) {
                    code = 1;
                } else {
                    code = 0;
                }

                in2 = device.sendCommandGetValue("set_flipup", "" + code, null);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer) in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.camera_image_flipped);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.camera_image_flip_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            ceilingMount.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Shows the video quality dialog
    // displays all the options for video quality.
    //
    private void showVideoQualityDialog() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_videoquality, (ViewGroup) mActivity.findViewById(R.id.dialog_videoquality_root));

        //
        // INSTANTIATE THE VIEW COMPONENTS
        //
        final Switch adaptiveSwitch;
        final View adaptiveHolder;
        final View resolutionHolder;
        final Spinner resolutionSpinner;
        final Spinner bitrateSpinner;
        final Button btnResolution;

        adaptiveSwitch = (Switch) layout.findViewById(R.id.dialog_videoquality_adaptiveSwitch);
        adaptiveHolder = layout.findViewById(R.id.dialog_videoquality_adaptiveHolder);
        resolutionHolder = layout.findViewById(R.id.dialog_videoquality_resolutionHolder);
        resolutionSpinner = (Spinner) layout.findViewById(R.id.dialog_videoquality_resolutionSpinner);
        bitrateSpinner = (Spinner) layout.findViewById(R.id.dialog_videoquality_bitrateSpinner);
        btnResolution = (Button) layout.findViewById(R.id.btnResolution);

        // Shown only in place of the resolution spinner when the dialog is opened from the video
        // view, below.
        btnResolution.setVisibility(View.GONE);

        //
        // SET THE LISTENERS FOR THE ELEMENTS
        //
        // Hide or display the non adaptive options depending on the switch state
        adaptiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setupViewVisibility(adaptiveHolder, !isChecked);
            }
        });


        //
        // SET THE VALUES FOR THE VIEWS
        //
        adaptiveSwitch.setChecked(videoQuality.booleanValue);

        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.adaptive_video_quality))
                .setView(layout)
                // set the positive button which is used to send the video quality settings to the camera
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoQuality.setOldCopy();

                        // Spinner positions index R.array.resolutions and R.array.bitrate, which
                        // getAdaptiveQualityStringFromValues reads back.
                        int resolutionPosition = resolutionSpinner.getSelectedItemPosition();
                        int bitratePosition = bitrateSpinner.getSelectedItemPosition();

                        videoQuality.booleanValue = adaptiveSwitch.isChecked();
                        videoQuality.intValue = resolutionPosition;
                        videoQuality.secondaryIntValue = bitratePosition;

                        videoQuality.value = getAdaptiveQualityStringFromValues();

                        // The spinner texts are sent as shown. The resolution is compared with
                        // mLastResolutionValue, and the bitrate loses its "kb/s" suffix.
                        setAdaptiveQualityIfAvailable(adaptiveSwitch.isChecked(), resolutionSpinner.getSelectedItem().toString(), bitrateSpinner.getSelectedItem().toString());

                        // notify the adapter that there were changes so it can redraw the view
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogPar, int whichPar) {
                        dialogPar.dismiss();
                    }
                })
                .show();

        // An intValue of -1 means not read. The spinner then keeps its first item and
        // mLastResolutionValue keeps its previous text.
        if (videoQuality.intValue >= 0) {
            resolutionSpinner.setSelection(videoQuality.intValue);
            // Remembers the resolution shown on opening so set_resolution is only sent when the
            // choice differs.
            mLastResolutionValue = resolutionSpinner.getItemAtPosition(videoQuality.intValue).toString();
        }

        // the resolution can't be changed while this fragment is shown from the video view
        if (parentFragment != null
		&& parentFragment instanceof VideoViewFragment) {
            resolutionSpinner.setEnabled(false);
            resolutionSpinner.setVisibility(View.GONE);
            btnResolution.setVisibility(View.VISIBLE);
            btnResolution.setText(getSafeString(R.string.cannot_change_resolution));

            btnResolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing parentFragment before reopening the settings unlocks the resolution
                    // spinner and lets setAdaptiveQualityIfAvailable send set_resolution.
                    alertDialog.dismiss();
                    parentFragment = null;
                    ((MainActivity)mActivity).switchToCameraSettingsFragment();
                }
            });
        }


        if (videoQuality.secondaryIntValue >= 0) {
            bitrateSpinner.setSelection(videoQuality.secondaryIntValue);
        }

        setupViewVisibility(adaptiveHolder, !videoQuality.booleanValue);
        // The resolution row is only shown on isVTechCamera() models.
        setupViewVisibility(resolutionHolder, device.getProfile().isVTechCamera());
    }

    //
    // get the adaptive quality settings from the camera
    //
    private void getAdaptiveQualityIfAvailable() {
        if (videoQuality != null) {
            if (shouldRefreshListChildValues(videoQuality)) {
                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> adaptiveResponse = device.sendCommandGetValue("get_adaptive_bitrate", null, null);

                        if (adaptiveResponse != null) {
                            // check if value is a string
                            if (adaptiveResponse.getSecond() instanceof String) {
                                // Only the exact text "on" counts as adaptive.
                                boolean isActivated = adaptiveResponse.getSecond().equals("on");

                                videoQuality.booleanValue = isActivated;

                                // for vtech cams, we will hafta pull the resolution
                                if (device.getProfile().isVTechCamera()) {
                                    // getResolution and getBitrate block on this background thread
                                    // and fill the spinner indexes before the display text is
                                    // built.
                                    getResolution();
                                }

                                // always get the bit rate for both types of cams
                                getBitrate();
                                videoQuality.value = getAdaptiveQualityStringFromValues();

                                // Only a String reply reaches this post. Otherwise the list is not
                                // refreshed, videoQuality.value stays "", and the progress bar is
                                // cleared only by the fallback in showProgressBar.
                                runOnUiThreadIfVisible(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                        hideProgressBar();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    //
    // set the adaptive quality if available
    // when adaptive is disabled, the resolution (VTech only) and the bitrate are also sent to the camera
    //
    private void setAdaptiveQualityIfAvailable(final boolean isAdaptive, final String resolutionValue, final String bitrateValue) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // Starts true, and any failed command below clears it.
                boolean isSuccess = true;

                // store whether the adaptive bit rate is enabled in the bandwidth supervisor object
                BandwidthSupervisor.getInstance().setAdaptiveBitrate(isAdaptive);

                // set adaptive bitrate  based on the isAdaptive boolean
                String code;

                if (isAdaptive) {
                    code = "on";
                } else {
                    code = "off";
                }

                // determine if adaptive got changed
                boolean adaptiveResponse = device.sendCommandGetSuccess("set_adaptive_bitrate", code, null);

                // the adaptive value is always sent to the camera; the resolution and bit rate
                // are only sent when adaptive is disabled
                if (isAdaptive) { // enabled adaptive

                    if (!adaptiveResponse) {
                        isSuccess = false;
                    }
                } else { // non adaptive logic

                    if (device.getProfile().isVTechCamera()) {

                        // resolution may only be set when not shown from the video view and when it changed
                        if (parentFragment == null && !resolutionValue.equals(mLastResolutionValue)) {
                            // Sent only when no parent fragment is set and the spinner differs
                            // from the resolution shown when the dialog opened.
                            boolean resolutionResponse = device.sendCommandGetSuccess("set_resolution", resolutionValue, null);

                            if (!resolutionResponse) {
                                isSuccess = false;
                            }
                        }
                    }

                    // bitrate string is always <number>kb/s. example: 500kb/s
                    // remove the last 4 characters ("kb/s") to get the integer value to send to the camera
                    String bitrateToSend = bitrateValue.substring(0, bitrateValue.length() - 4);

                    // Example: "500kb/s" loses its last 4 characters, and "500" is sent.
                    boolean bitrateResponse = device.sendCommandGetSuccess("set_video_bitrate", bitrateToSend, null);

                    BandwidthSupervisor supervisor = BandwidthSupervisor.getInstance();
                    // The supervisor takes the new bitrate whatever the camera replied.
                    supervisor.setBitrate(Integer.valueOf(bitrateToSend));

                    if (!bitrateResponse) {
                        isSuccess = false;
                    }
                }

                // based on the success of the commands, we should determine the message in toast
                final String responseMessage;
                final boolean shouldRevert;
                if (isSuccess) {
                    responseMessage = getSafeString(R.string.video_quality_settings_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.failed_to_change_video_quality);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            videoQuality.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Based on the current fields values, constructs the string that will be displayed when this information is active.
     * @return a string containing data about the resolution and video bit rate that will be displayed in the video quality text field.
     */
    private String getAdaptiveQualityStringFromValues() {
        // With adaptive off, both arrays are indexed directly, so secondaryIntValue, and on
        // isVTechCamera() models intValue, must be valid positions. getResolution and getBitrate
        // never leave them negative. Example: "<resolution> - 500kb/s".
        String value = "";

        if (videoQuality.booleanValue) {
            value = getSafeString(R.string.adaptive);
        }else {
            if (device.getProfile().isVTechCamera()) {
                value = getResources().getStringArray(R.array.resolutions)[videoQuality.intValue] + " - ";
            }

            value += (getResources().getStringArray(R.array.bitrate)[videoQuality.secondaryIntValue]);
        }
        return value;
    }

    /**
     * Attempts to retrieve the currently set resolution from the device
     * The first 4 characters of the response are used to find the index in the resolution string array
     * This is only run on VTech cameras.
     */
    private void getResolution() {
        if (device.getProfile().isVTechCamera()) {

            Pair<String, Object> resolutionResponse = device.sendCommandGetValue("get_resolution", null, null);

            if (resolutionResponse != null && resolutionResponse.getSecond() instanceof String) {

                String resolutionValue = "-1";
                try {
                    // the first 4 characters identify the resolution
                    resolutionValue = ((String) resolutionResponse.getSecond()).substring(0, 4);
                }catch(Exception e) {
                    // wasn't able to parse out the resolution value, keep -1
                }

                // pos starts at 0, so a reply that matches no entry also falls back to the first
                // resolution. If several entries match, the last one wins.
                int pos = 0;
                // checks if the resolution could not be parsed

                if (resolutionValue.equals("-1")) {
                    pos = -1;
                } else {
                    String[] resolutions = getResources().getStringArray(R.array.resolutions);

                    // for each item index i, if the item equals resolutionValue, then store i as pos.
                    // else continue
                    for (int i = 0; i < resolutions.length; i ++) {
                        if (resolutions[i].equals(resolutionValue)) {
                            pos = i;
                        }
                    }

                }

                if (pos == -1) { // fall back to the first resolution
                    videoQuality.intValue = 0;
                } else { // it is a good position value
                    videoQuality.intValue = pos;
                }
            }
        }
    }

    /**
     * Attempts to retrieve the currently set bit rate from the device.
     * The response has "kb/s" appended and is then looked up in the bitrate string array
     * to find the related adapter position
     */
    private void getBitrate() {
        Pair<String, Object> bitrateResponse = device.sendCommandGetValue("get_video_bitrate", null, null);

        // retrieve the bit rate. string looks like "400kb/s"
        String value = "-1";

        if (bitrateResponse != null && bitrateResponse.getSecond() instanceof Integer) {
            // Integer and String replies both get "kb/s" appended. Example: 400 becomes "400kb/s",
            // the form used in R.array.bitrate.
            value = bitrateResponse.getSecond() + "kb/s";
        } else if (bitrateResponse != null && bitrateResponse.getSecond() instanceof String) {
            // we add the kb/s onto it to create the final string value for the bitrate
            value = bitrateResponse.getSecond() + "kb/s";
        }

        //if the result isnt -1, then we search the string array until we find the index its at
        int bitratePosition = 0;

        // checks if no bitrate was received
        if (value.equals("-1")) {
            bitratePosition = -1;
        } else {
            // gets bit rate from the response retrieved from the camera
            String [] bitrates = getResources().getStringArray(R.array.bitrate);

            // for each item index i, if the item equals value, then store i as bitratePosition
            // else continue
            for (int i = 0; i < bitrates.length; i ++) {
                // bitratePosition starts at 0, so a bitrate missing from the array selects the
                // first entry.
                if (bitrates[i].equals(value)) {
                    bitratePosition = i;
                }
            }
        }

        if (bitratePosition == -1) { // fall back to the first bitrate
            videoQuality.secondaryIntValue = 0;
        } else {
            videoQuality.secondaryIntValue = bitratePosition;
        }
    }

    // Shows dialog for showing the the debug ui elements
    // passes the VideoViewFragment the boolean value to toggle the view components of the debug elements
    private void showDebugUIElementsDialogIfAvailable() {
        // Row 0 is on.
        final String values[] = {getSafeString(R.string.on), getSafeString(R.string.off)};

        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.show_ui_elements_title))
                .setSingleChoiceItems(values, !getToggleDebugUIElements() ? 1 : 0, null)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                        // based on the selected position either true or false should be passed to the video view fragment
                        boolean toggleDebugUIElements = selectedPosition == 0;
                        // Has no effect unless this fragment was set up from a VideoViewFragment.
                        // In that case the dialog also opens showing off.
                        setDebugUIElements(toggleDebugUIElements);

                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                }).setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private boolean getToggleDebugUIElements() {
        boolean shouldDisplay = false;
        if (parentFragment != null && parentFragment instanceof VideoViewFragment) {

            VideoViewFragment videoViewFragment = ((VideoViewFragment)parentFragment);
            shouldDisplay = videoViewFragment.getToggleDebugUIElements();
        }
        return shouldDisplay;
    }

    private void setDebugUIElements(boolean toggle) {
        if (parentFragment != null && parentFragment instanceof VideoViewFragment) {

            VideoViewFragment videoViewFragment = ((VideoViewFragment)parentFragment);
            videoViewFragment.toggleDebugUIElements(toggle);
        }
    }

    private void showDebugDetailsDialogIfAvailable() {

        // each entry holds a label and a value
        List<String[]> options = new ArrayList<>();

        // retrieve the local ip and add it to the list
        options.add(new String[] {getSafeString(R.string.local_ip), device.getProfile().getDeviceLocation().getLocalIp()});

        // if it is available, retrieve the remote ip address from the video view fragment and add it to the list
        if (getParentFragment() instanceof VideoViewFragment) {
            String remoteIP = ((VideoViewFragment) getParentFragment()).getRemoteIP();

            // if remote ip is empty, then connection has only been made over LAN
            if (remoteIP != null && !remoteIP.isEmpty()) {
                options.add(new String[] { getSafeString(R.string.remote_ip), remoteIP });
            }
        }

        // add the local port to the list and the registration id as well
        options.add(new String[] {getSafeString(R.string.local_port), device.getProfile().getDeviceLocation().getLocalPort1()});
        options.add(new String[] {getSafeString(R.string.registration_id), device.getProfile().getRegistrationId()});

        if (apiKey != null) {
            options.add(new String[]{getSafeString(R.string.api_key), apiKey});
        }

        Crittercism.sendAppLoadData();

        ArrayAdapter<String[]> adapter = new ArrayAdapter<String[]>(mActivity,
                android.R.layout.simple_list_item_2, android.R.id.text1, options) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The base adapter would write the array's toString() into text1, so both texts
                // are set from the label and value pair.
                View view =super.getView(position, convertView, parent);

                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                TextView text2 =(TextView) view.findViewById(android.R.id.text2);

                String [] item = options.get(position);

                text1.setText(item[0]);
                text2.setText(item[1]);

                return view;
            }
        };

        mAlertDialog = new AlertDialog.Builder(mActivity).setTitle(getSafeString(R.string.debug_camera_details))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Tapping a row copies its value to the clipboard, with the label as the
                        // clip label.
                        ClipData clip = ClipData.newPlainText(options.get(which)[0], options.get(which)[1]);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(mActivity, String.format(getSafeString(R.string.saved_to_clipboard), options.get(which)[0]), Toast.LENGTH_SHORT).show();
                    }
                }).setPositiveButton(getSafeString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showStatusLEDDialog() {
        final String [] values = {getSafeString(R.string.on), getSafeString(R.string.off)};

        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getSafeString(R.string.status_leds))
                .setSingleChoiceItems(values, !statusLed.booleanValue ? 1 : 0, null)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        statusLed.setOldCopy();

                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                        // if the selected item is on, then true will be the result, else false
                        boolean isEnabled = (selectedPosition == 0);

                        // set the status led off or on
                        statusLed.booleanValue = isEnabled;
                        statusLed.value = isEnabled ? getSafeString(R.string.on) : getSafeString(R.string.off);

                        setStatusLEDIfAvailable(isEnabled);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void getStatusLEDIfAvailable() {
        if (statusLed != null) {
            if (shouldRefreshListChildValues(statusLed)) {

                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        Pair<String, Object> response = device.sendCommandGetValue("get_led_func", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {
                                        // Only 1 counts as on.
                                        boolean isActivated = ((Integer) response.getSecond()).intValue() == 1;

                                        statusLed.booleanValue = isActivated;

                                        statusLed.value = isActivated ? getSafeString(R.string.on) : getSafeString(R.string.off);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();

                                    }
                                }

                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    private void setStatusLEDIfAvailable(final boolean ledOn) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;
                int code;
                if (ledOn) {
                    code = 1;
                } else {
                    code = 0;
                }

                in2 = device.sendCommandGetValue("set_led_func", "" + code, null);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer) in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.status_led_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.status_led_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            statusLed.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void showLEDFlickerDialog() {
        // Row 0 is 60 Hz and row 1 is 50 Hz. Any stored value other than 60, including the unread
        // -1, preselects 50 Hz.
        final String [] values = {getSafeString(R.string.led_flicker_sixty_hertz), getSafeString(R.string.led_flicker_fifty_hertz)};

        mAlertDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getSafeString(R.string.led_flicker))
                .setSingleChoiceItems(values, mLEDFlicker.intValue != 60 ? 1 : 0, null)
                .setPositiveButton(getSafeString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mLEDFlicker.setOldCopy();
                        int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

                        // the first item is 60Hz, the second 50Hz
                        boolean is60Hz = (selectedPosition == 0);

                        // set the flicker frequency
                        mLEDFlicker.intValue = is60Hz ? 60 : 50;
                        mLEDFlicker.value = is60Hz ? getSafeString(R.string.led_flicker_sixty_hertz) : getSafeString(R.string.led_flicker_fifty_hertz);

                        setLEDFlickerIfAvailable(mLEDFlicker.intValue);
                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getSafeString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void getLEDFlickerIfAvailable() {
        if (mLEDFlicker != null) {
            if (shouldRefreshListChildValues(mLEDFlicker)) {

                showProgressBar();
                AsyncPackage.doInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // retrieve the mode response
                        Pair<String, Object> response = device.sendCommandGetValue("get_flicker", null, null);

                        runOnUiThreadIfVisible(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null) {
                                    // check if value is an integer
                                    if (response.getSecond() instanceof Integer) {

                                        // should come back as either 50 or 60
                                        mLEDFlicker.intValue = (Integer) response.getSecond();

                                        // Anything other than 60 is shown as 50 Hz.
                                        mLEDFlicker.value = mLEDFlicker.intValue == 60 ? getSafeString(R.string.led_flicker_sixty_hertz) : getSafeString(R.string.led_flicker_fifty_hertz);
                                        ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                                    }
                                }
                                hideProgressBar();
                            }
                        });
                    }
                });
            }
        }
    }

    private void setLEDFlickerIfAvailable(final int ledHz) {
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // get the response from the camera
                Pair<String, Object> in2;

                in2 = device.sendCommandGetValue("set_flicker", "" + ledHz, null);

                int iResponse2 = -1;
                // read the integer response
                if (in2 != null) {
                    if (in2.getSecond() instanceof Integer)
                        iResponse2 = (Integer) in2.getSecond();
                }

                final String responseMessage;
                final boolean shouldRevert;
                if (iResponse2 != -1) { // checks if the response succeeded
                    responseMessage = getSafeString(R.string.led_flicker_changed);
                    shouldRevert = false;
                } else {
                    responseMessage = getSafeString(R.string.led_flicker_change_failed);
                    shouldRevert = true;
                }

                runOnUiThreadIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldRevert) {
                            mLEDFlicker.revertToOldCopy();
                            ((BaseExpandableListAdapter)listAdapter).notifyDataSetChanged();
                        }
                        Toast.makeText(mActivity, responseMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    //
    // Private helper functions
    //


    private void setupViewVisibility(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        }else {
            view.setVisibility(View.GONE);
        }
    }

    /** runs on ui thread so we don't crash if the fragment isn't attached because the user tabbed away **/
    private void runOnUiThreadIfVisible(Runnable runnable) {
        // Work posted after the user left is dropped instead of touching a detached view. Values
        // already written to ListChild fields on the background thread stay. Reverts after a
        // failed command, toasts and hideProgressBar calls in the dropped runnable are lost.
        if (!isDetached() && isVisible()) {
            mActivity.runOnUiThread(runnable);
        }
    }

    //
    // Should we refresh the list child value, or has the value already been attained?
    //
    private boolean shouldRefreshListChildValues(ListChild child) {
        // A non-empty value means the field was loaded. Fields created with "" load on their first
        // expand, and a null value always counts as not loaded. A getter that writes a fallback
        // text, such as timezone's "unable to retrieve", is not retried.
        boolean shouldRefresh = true;
        // a non empty value means it has already been retrieved
        if (child != null) {
            if (child.value != null) {
                if (!child.value.isEmpty()) {
                    shouldRefresh = false;
                }
            }
        }
        return shouldRefresh;
    }

    private String getSubscriptionPlanText() {
        String subscriptionText = getSafeString(R.string.none);
        try {
            // check if we have a plan id
            DeviceProfile profile = device.getProfile();
            if (profile != null) {
                // A null plan or "freemium" (any case) shows none. An active free trial shows free
                // trial. Otherwise the plan id itself is shown. Any exception, such as a null
                // device, leaves the none text.
                if (profile.getPlanId() == null || profile.getPlanId().equalsIgnoreCase("freemium")) {
                    // no subscription
                    subscriptionText = getSafeString(R.string.none);
                }else if (profile.getDeviceFreeTrial() != null) { // valid subscription, check if in trial
                    if (profile.getDeviceFreeTrial().isActive()) { // free trial set to active
                        subscriptionText = getSafeString(R.string.free_trial);
                    }else { // plan id can either be null or couple of different things
                        if (profile.getPlanId() != null) { // plan id field has a string inside
                            subscriptionText = profile.getPlanId();
                        }else { // there are no active plans
                            subscriptionText = getSafeString(R.string.none);
                        }
                    }
                }else { // subscription exists and not in trial. most likely plan id should have a string
                    if (profile.getPlanId() != null) { // plan id field has a string inside
                        subscriptionText = profile.getPlanId();
                    }
                }
            }
        }catch (Exception e) {
            // either device is null or something else went wrong
        }

        return subscriptionText;
    }

    /** Sets the max, progress, and value of the seekbar dialog given the values of the list child and the max value **/
    private void setupSeekbarDialogValues(ListChild listChild, final SeekBar seekBar, int maxValue, final TextView textView) {
        // the seek bar starts at 0 while the displayed values start at 1,
        // so the seekbar max is 1 less than the max value
        seekBar.setMax(maxValue - 1);

        try {
            // Example: with maxValue 10 the bar runs 0–9 and the label 1–10, and value "5" puts
            // the bar at 4. A value that does not parse, such as "", puts the bar at 0 while the
            // label keeps that text until the bar moves.
            seekBar.setProgress(Integer.valueOf(listChild.value) - 1);
        } catch (NumberFormatException e) {
            seekBar.setProgress(0);
        }

        textView.setText(listChild.value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String value = String.valueOf(seekBar.getProgress() + 1);

                textView.setText(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Nothing needs to be done here, but we must implement this
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Nothing needs to be done here, but we must implement this
            }
        });
    }

	/**
	 * CHANGE CAMERA IMAGE FUNCTIONS
	 * These functions relate to the change camera image list child
	 * They are used to upload images from photo gallery, take snapshots, and even change the image of the camera
	 */

	private File createImageFile() throws IOException
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// createTempFile adds a random part after the prefix, so two captures in the same second
		// still get different files. The shared Pictures folder lets galleryAddPic publish the
		// file.
		return File.createTempFile(
				imageFileName,
				".jpg",
				storageDir);
	}

	//
	// Add the picture to the gallery so it can be picked for later reference
	//
	public void galleryAddPic()
	{
		if (photoFile != null)
		{
			// The media scan broadcast makes the new photo visible to gallery apps.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(photoFile);
			mediaScanIntent.setData(contentUri);
			mActivity.sendBroadcast(mediaScanIntent);
		}
	}

	//
	// Gets the file path given a uri. If URI is null, then returns null
	//
	public String getPath(Uri uri) {
		String selectedImagePath = null;
		// if URI is not null
		if (uri != null) {
			String[] projection = {MediaStore.Images.Media.DATA};
			CursorLoader cursorLoader = new CursorLoader(mActivity, uri, projection, null,
					null, null);
			// loadInBackground runs the query on the calling thread. onActivityResult calls this
			// on the UI thread.
			Cursor cursor = cursorLoader.loadInBackground();

			if (cursor != null) {
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();

				selectedImagePath = cursor.getString(column_index);
			} else {
				// When no cursor comes back, the URI's own path is used.
				selectedImagePath = uri.getPath();
			}
		}
		return selectedImagePath;
	}

	private void uploadImage(final String uriPath, final Bitmap bitmap)
	{
		AsyncPackage.doInBackground(new Runnable() {
			@Override
			public void run() {
				// Nothing happens without an api key and a registration id.
				if(apiKey != null){
					if(device.getProfile().getRegistrationId() != null){
						BitmapFactory.Options options = new BitmapFactory.Options();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();

						Bitmap localBitmap;

						if (uriPath != null)
						{
							// first only read the image size (inJustDecodeBounds), then decode it scaled down
							options.inJustDecodeBounds = true;
							// With inJustDecodeBounds set, this call only fills the size fields
							// and returns no bitmap.
							BitmapFactory.decodeFile(uriPath, options);
							options.inSampleSize = calculateInSampleSize(options, 600);
							options.inJustDecodeBounds = false;
							// The second decode returns the scaled bitmap, or null if the file
							// cannot be read, in which case nothing below runs.
							localBitmap = BitmapFactory.decodeFile(uriPath, options);
						}
						else if (bitmap != null)
						{
							localBitmap = bitmap;
						}
						else
						{
							// if neither a path nor a bitmap is given, use the default image
							localBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_cam);
						}

						if(localBitmap != null){
							byte[] byteArray;
							try
							{
								// Encoded as lossless PNG. The quality value 100 has no effect for
								// PNG.
								localBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
								byteArray = stream.toByteArray();
								new ByteArrayInputStream(byteArray);
								User.getUserUploadToken(apiKey);
							} catch (IOException e)
							{
								// The toast must be posted to the UI thread because this is the
								// background runnable.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity, getSafeString(R.string.unable_to_update_image), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
			}
		});
	}

	private int calculateInSampleSize(BitmapFactory.Options options,  int reqHeight)
	{
		// Only the height is considered. Example: height 2400 with a request of 600 gives a half
		// of 1200; 1200/1 > 600 gives 2, then 1200/2 = 600 is not > 600, so the result is 2 and
		// the image decodes 1200 high. Heights up to 600 give 1.
		int height = options.outHeight;
		int inSampleSize = 1;

		if (height > reqHeight)
		{
			final int halfHeight = height / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps
			// half the height larger than the requested height.
			while ((halfHeight / inSampleSize) > reqHeight)
			{
				// Powers of two are the steps BitmapFactory applies exactly.
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Remove device dialog functions
	 * sends request to server to remove the device
	 *
	 */
	private void showRemoveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		builder.setMessage(R.string.remove_camera_confirm)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface mDialog, int id) {

								final ProgressDialog progressDialog = new ProgressDialog(mActivity);
								progressDialog.setIndeterminate(true);
								progressDialog.setCancelable(false);
								progressDialog.setMessage(getSafeString(R.string.removing_camera));
								progressDialog.show();

								// start the asynchronous task for attempting to remove device using a task executor class
								RemoveDeviceTask deleteDeviceTask = new RemoveDeviceTask(
										new RemoveDeviceTask.onDeleteTaskCompleted() {
											@Override
											public void onDeleteTaskCompleted(int value) {
                                                // Read once into a local. After detach mActivity is
                                                // null and the result is not shown.
                                                Activity activity = mActivity;
                                                if (activity != null) {// remove the progress dialog so we don't get a leak
                                                    progressDialog.dismiss();

                                                    //Dismiss the dialog first
                                                    if (mDialog != null) {
                                                        mDialog.dismiss();
                                                        removeDialogShowing = false;
                                                    }

                                                    // 1 means the camera was removed. Any other value
                                                    // shows the failure alert.
                                                    if (value == 1) {
                                                        //Go back once the camera is removed
                                                        activity.onBackPressed();
                                                    } else {
                                                        //The camera could not be removed
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                                        builder.setMessage(R.string.remove_camera_failed);
                                                        builder.create().show();
                                                    }
                                                }
											}
										});

								if (apiKey != null && device != null && device.getProfile() != null) {
                                    deleteDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device.getProfile().getRegistrationId(), apiKey);
                                }
							}

						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
                        removeDialogShowing = false;
					}
				});
		AlertDialog removeConfirmDialog = builder.create();

		removeConfirmDialog.setCancelable(true);
		// Back can cancel this dialog, but a tap outside cannot.
		removeConfirmDialog.setCanceledOnTouchOutside(false);
		removeConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialogShowing = false;
			}
		});
		removeConfirmDialog.setTitle(R.string.remove_camera);
		removeConfirmDialog.show();
	}

    //
    // pull an image from the camera and display on the view.
    // sets the text to display while in progress and while the progress bar is on then proceeeds to execute
    // the load image task
    //
    private void loadImage(ImageView snapshotCameraImageView, ProgressBar snapshotProgressBar, TextView snapshotTextView){

        // change the text view to display while downloading/refreshing the image
        snapshotTextView.setText(getSafeString(R.string.updating_image_from_camera));

        // hide the image view and show the progress bar
        snapshotCameraImageView.setVisibility(View.INVISIBLE);
        snapshotProgressBar.setVisibility(View.VISIBLE);

        // make sure we have valid details before we refresh the image
        if (apiKey != null && device.getProfile().getRegistrationId() != null) {

            // we have to send the getImage command to the camera. this command just triggers the camera to get the
            // current image and store it on the server
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    // This only asks the camera to store a fresh snapshot on the server, and the
                    // reply is not awaited. The polling task below keeps fetching the URL until a
                    // changed image arrives.
                    device.sendCommandGetSuccess("get_image_snapshot", null, null);
                }
            });

            // only load the image if both the api key and the registration id are non-null
            LoadSnapshotFromCameraTask loadImageTask = new LoadSnapshotFromCameraTask(snapshotCameraImageView, snapshotProgressBar, snapshotTextView);
            loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "CameraSnapShot: api key or reg id is null");
        }
    }

	/**
	 * change camera image code
	 * class used to load the actual image from the camera
	 */
	private class LoadSnapshotFromCameraTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private ProgressBar progressView;
        private TextView textView;

		public LoadSnapshotFromCameraTask(ImageView imageView, ProgressBar progressView, TextView textView) {
            this.imageView = imageView;
            this.progressView = progressView;
            this.textView = textView;
		}

		//
		// This function will set the image to the image view in the CameraSettingsFragment.
		// It reloads the image based on whether there is no picture or the photo has changed
		//
		@Override
		protected void onPostExecute(Bitmap result) {

			// Polling stops once this fragment is no longer visible. Otherwise each result either
			// shows a changed image or starts another task.
			if (mFragment.isVisible()) {

				super.onPostExecute(result);

				// If there is a new image that differs from the old one, then update the image on the view
				if ((result != null && currentCameraImage == null)
						|| (result != null && !currentCameraImage.sameAs(result))) {

					// currentCameraImage survives across dialogs, so the first poll is compared
					// with the image shown last time. sameAs compares size, config and pixels.
					currentCameraImage = result;

					imageView.setImageBitmap(result);

					// change the visibility of the image view
					imageView.setVisibility(View.VISIBLE);

					// change the visibility of the progress mBar
					progressView.setVisibility(View.INVISIBLE);

					// add the text prompt to refresh the image. Shall be displayed above the refresh button
					textView.setText(getSafeString(R.string.press_refresh_to_update_image));

				} else { // if no image to display or the same image is sent over, then continue to keep re-getting the image

					// update current image to the latest one
					if (result != null) {
						currentCameraImage = result;
					}

					// There is no delay between polls. A null or unchanged image immediately
					// starts the next task, until a new snapshot arrives or the fragment is
					// hidden.
					LoadSnapshotFromCameraTask loadImageTask = new LoadSnapshotFromCameraTask(imageView, progressView, textView);
					loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			Bitmap bitmap = null;
			try {
				if(apiKey != null) {
					// Only the status of this list is used. The snapshot URL still comes from the
					// profile held in device.
					CamListResponse camList = base.hubble.meapi.Device.getOwnCamList(apiKey);

					if(camList != null && camList.getStatus() == 200 && device != null && device.getProfile() != null){

						String imageURL = device.getProfile().getSnapshotUrl();
						if(imageURL != null){
							// A URL containing this placeholder name counts as no snapshot, so
							// polling continues.
							if (imageURL.contains("hubble.png")) {
								bitmap = null;
							} else {
								URL url = new URL(imageURL);
								// decodeStream returns null for data it cannot decode, which also
								// keeps polling going.
								bitmap = BitmapFactory.decodeStream(  url.openConnection().getInputStream() );
								if(bitmap != null){
									Log.i(TAG, "Bitmap information: width x height: " + bitmap.getWidth() + " x " + bitmap.getHeight());
								}else{
									Log.i(TAG, "Load currentCameraImage from url return null.");
								}
							}
						}
					}else{
						Log.i(TAG, "CameraSnapshot: get camera basic info failed.");
					}
				}
			}
            catch (Exception e) {
			}

			return bitmap;
		}
	}

    /**
     * inner class used to contain the logic required to delete all the events
     */
    private class DeleteAllEvents extends AsyncTask<Device, Void, Boolean> {

        Dialog dialog;

        public DeleteAllEvents(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(mActivity, null, getSafeString(R.string.deleting_events));
            // The user can dismiss the progress dialog, but the deletion keeps running.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Device... params) {
            boolean returnValue = false;
            Device cam = params[0];

            try {
                Response response = Api.getInstance().getService().deleteTimelineEvents(cam.getProfile().getRegistrationId(), apiKey, null);
                // Only HTTP 200 counts as deleted. Any exception, such as a null profile, reports
                // failure.
                if (response.getStatus() == 200) {
                    returnValue = true;
                }
            } catch(Exception ex) {
                return false;
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean wasSuccessful) {
            dialog.dismiss();
            if (wasSuccessful) {
                Toast.makeText(mActivity.getApplicationContext(), getSafeString(R.string.events_deleted), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity.getApplicationContext(), getSafeString(R.string.failed_to_delete_events), Toast.LENGTH_SHORT).show();
            }
        }
    }


    // used to store the values of all of the items in the list. contains a title and a value to display
    public class ListChild {

        public String title;
        public String value;
        public boolean isClickable;

        /**
         * The int fields start at -1, meaning not read, and the booleans start false. Their
         * meaning depends on the setting. Example: low and high temperature thresholds, or park
         * on/off plus timer minutes.
         */
        public int intValue;
        // secondary int value for settings which need a second number
        public int secondaryIntValue;

        public boolean booleanValue;
        public boolean secondaryBooleanValue;

        // old copies of all the values
        public int oldIntValue;
        public int oldSecondaryIntValue;
        public boolean oldBooleanValue;
        public boolean oldSecondaryBooleanValue;
        public boolean oldIsClickable;
        public String oldTitle;
        public String oldValue;


        public ListChild(String title, String value, boolean isClickable) {
            this.title = title;
            this.value = value;
            this.isClickable = isClickable;

            // int values start at -1 to mark them as not set
            intValue = -1;
            secondaryIntValue = -1;
            booleanValue = false;
            secondaryBooleanValue = false;

            oldIntValue = -1;
            oldSecondaryIntValue = -1;
            oldBooleanValue = false;
            oldSecondaryBooleanValue = false;
        }

        // store all the old values in the list child object in case the change has to be reverted. similar to a db transaction
        public void setOldCopy() {
            // Call this before changing any field ahead of a camera command. revertToOldCopy
            // restores all seven fields, including value, so the list shows its earlier state. A
            // second setOldCopy before the first command answers overwrites the saved copy.
            oldIntValue = intValue;
            oldSecondaryIntValue = secondaryIntValue;
            oldBooleanValue = booleanValue;
            oldSecondaryBooleanValue = secondaryBooleanValue;
            oldIsClickable = isClickable;
            oldTitle = title;
            oldValue = value;
        }

        public void revertToOldCopy() {
            intValue = oldIntValue;

            secondaryIntValue = oldSecondaryIntValue;
            booleanValue = oldBooleanValue;
            secondaryBooleanValue = oldSecondaryBooleanValue;
            isClickable = oldIsClickable;
            title = oldTitle;
            value = oldValue;
        }
    }
}
