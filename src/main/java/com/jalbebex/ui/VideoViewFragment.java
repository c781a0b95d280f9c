/*
 * Runs the live-camera screen. For the selected Device it opens either a local RTSP path or a
 * relay session, puts a LiveFragment player in the upper holder and one tool fragment in the lower
 * holder, and rearranges both holders when the phone turns between portrait and landscape.
 * Lifecycle callbacks drive the session. setCamera must supply the device before onStart calls
 * scanAndViewCamera. onResume registers the Wi-Fi receiver and rebuilds the lower fragment.
 * onPause and onStop stop timers and tasks and set the stop and cancel flags. Player, relay and
 * firmware tasks report back through handleMessage, which routes each message code to a handler.
 * Those handlers restart streaming locally or through the relay, lower the bitrate, show dialogs
 * or leave for the camera list. Many background and timer callbacks recheck the shared
 * activity_has_stopped, userWantToCancel and is_upgrading flags so they stop acting after the
 * fragment stops.
 */
package com.jalbebex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import base.hubble.CustomHorizontalScrollView;
import base.hubble.CustomVerticalScrollView;
import base.hubble.constants.Streaming;

import com.syvalia.DeviceStorageFragment;
import com.syvalia.MelodyFragment;
import com.syvalia.RecordingFragment;
import com.syvalia.TalkbackFragment;
import com.syvalia.TemperatureFragment;
import com.syvalia.playback.LiveFragment;
import com.veltavo.ScanProfile;
import com.google.common.util.concurrent.FutureCallback;
import com.jalbebex.VideoPlaybackTasks;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.model.BandwidthSupervisor;
import com.jalbebex.model.WifiSupervisor;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.AnalyticsController;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.registration.Util;
import com.jalbebex.registration.interfaces.ICameraScanner;
import com.jalbebex.registration.interfaces.IWifiScanUpdater;
import com.jalbebex.registration.models.BabyMonitorAuthentication;
import com.jalbebex.registration.models.CameraAvailabilityManager;
import com.jalbebex.registration.models.LegacyCamProfile;
import com.jalbebex.registration.tasks.ConnectToNetworkTask;
import com.jalbebex.registration.ui.CommonDialogListener;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;
import com.media.ffmpeg.android.VideoScaling;
import com.obbefen.ITimerUpdater;
import com.obbefen.update.CheckVersionFW;
import com.obbefen.update.IpAndVersion;
import com.calrizo.syvalia.ui.CameraSettingsFragment;
import com.calrizo.syvalia.ui.Global;
import com.calrizo.syvalia.ui.ILiveFragmentCallback;
import com.calrizo.syvalia.ui.LiveCameraActionButtonListener;
import com.calrizo.syvalia.ui.MainActivity;
import com.calrizo.syvalia.ui.dialog.VideoTimeoutDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimerTask;

import kotlin.Pair;

import ui.EventLogFragment;
import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

/**
 * The fragment is its own Handler.Callback for player, relay and firmware messages, its own seek
 * bar listener for the zoom bar, and its own listener for Wi-Fi changes, scan results and the live
 * fragment's buttons. One instance therefore receives events from many threads and sources, and
 * all of them funnel into the shared attribute objects below.
 */
public class VideoViewFragment extends Fragment implements Handler.Callback,
        SeekBar.OnSeekBarChangeListener, WifiSupervisor.WifiSupervisorInterface, ICameraScanner, ILiveFragmentCallback, LiveCameraActionButtonListener {

    /**
     * Holds per-connection values: the decoded video size, the connection mode, the camera address
     * and port, the lifecycle and upgrade flags, and the bitrate that was last requested from the
     * camera.
     */
    public class DeviceAttributes {
        /**
         * Stays 0 until the player reports a size. onSnap refuses to take a snapshot while either
         * dimension is 0.
         */
        int video_width = 0;
        int video_height = 0;
        int currentConnectionMode;
        String device_ip;
        int device_port;
        /**
         * Set true in onStop and false in onStart and onCreateView. Background callbacks test it
         * so that nothing restarts streaming or shows UI after the fragment has stopped.
         */
        boolean activity_has_stopped;
        /**
         * Set true only when the user accepts a firmware upgrade, and cleared by the done and
         * failed dialogs. While it is set, onStart and onResume skip the rescan and the fragment
         * rebuild.
         */
        boolean is_upgrading = false;
        /**
         * Bitrate in kbps, the unit that updateGlobalBitrateView displays. setCamera resets it to
         * 200 and the first fps report raises it to 600. Each remote restart lowers it by 50 while
         * it is above 300.
         */
        int current_bitrate_value = 200;
    }

    /**
     * Reconnects the phone to the Wi-Fi network it was on when the screen opened, then views the
     * camera locally. When that network is not in range, or the connection fails, it starts
     * another scan with a fresh updater, so it keeps looping until a connection succeeds or the
     * wifi scan task is stopped.
     */
    private class MiniWifiScanUpdater implements IWifiScanUpdater {

        @Override
        public void updateWifiScanResult(List<ScanResult> scanResults) {
            // Reads the SSID that initialize saved under the key held in string_currentSSID.
            SharedPreferences settings = getActivity().getSharedPreferences(
                    "MBP_SETTINGS", Context.MODE_PRIVATE);
            String check_SSID = settings.getString(
                    sessionAttributes.string_currentSSID, null);
            // Saved network configurations store SSIDs wrapped in double quotes, so a quoted copy
            // is built for the comparison with WifiConfiguration.SSID further down.
            String check_SSID_w_quote = "\"" + check_SSID + "\"";

            boolean found_in_range = false;
            // The label marks the if block, so break outer leaves both the loop and the block as
            // soon as the first matching scan result is found.
            outer: if (scanResults != null) {

                for (ScanResult scanResult : scanResults) {
                    if ((scanResult.SSID != null)
                            && (scanResult.SSID.equalsIgnoreCase(check_SSID))) {
                        found_in_range = true;
                        break outer;
                    }
                }
            }
            // When the network is in range but no saved configuration matches, neither branch does
            // anything, so no further scan is started from here.
            if (found_in_range) {
                WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                List<WifiConfiguration> wcs = w.getConfiguredNetworks();
                // Callback for ConnectToNetworkTask. Returning false lets the Handler also run its
                // own handleMessage after this one.
                Handler.Callback h = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                        // The view is prepared on the UI thread because prepareToViewCameraLocally
                        // reads views and hands the URL to the live fragment.
                        case ConnectToNetworkTask.MSG_CONNECTED:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prepareToViewCameraLocally();
                                }
                            });

                            break;
                        case ConnectToNetworkTask.MSG_NOT_CONNECTED: // scan again
                            videoPlaybackTasks.startWifiTask(getActivity(),
                                    new MiniWifiScanUpdater());
                            break;
                        default:
                            break;
                        }
                        return false;
                    }

                };

                // Both options are set before execute because an AsyncTask's parameters are fixed
                // once it runs.
                ConnectToNetworkTask connect_task = new ConnectToNetworkTask(getActivity(), new Handler(h));
                connect_task.dontRemoveFailedConnection(true);
                connect_task.setIgnoreBSSID(true);
                // Only the first saved configuration whose quoted SSID matches is used. The method
                // returns right after starting the task, so a single connection attempt runs at a
                // time.
                for (WifiConfiguration wc : wcs) {
                    if ((wc.SSID != null)
                            && (wc.SSID.equalsIgnoreCase(check_SSID_w_quote))) {
                        connect_task
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        wc);
                        return;
                    }
                }

            } else {
                // The saved SSID was not among the scan results, so the scan is repeated.
                videoPlaybackTasks.startWifiTask(getActivity(), new MiniWifiScanUpdater());
            }
        }

        @Override
        public void scanWasCanceled() {

        }
    }

    private class OneCameraScanner implements ICameraScanner {

        @Override
        public void updateScanResult(final ScanProfile[] result, int scanType,
                int errorNO) {

            if (sessionAttributes.userWantToCancel
                    || deviceAttributes.activity_has_stopped
                    || deviceAttributes.is_upgrading)
                /*
                 * If user or device wants to cancel or stop an action then we
                 * must stop all proceeding here.
                 */
                return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((result != null) && (result.length == 1)) {
                        ScanProfile cam_info = result[0];
                        Device selected_cam_profile = selectedDevice;
                        if (selected_cam_profile.getProfile().getMacAddress().equalsIgnoreCase(result[0].get_MAC())) {
                            prepareToViewCameraLocally();
                        }
                    } else {
                        cameraConnectionLost();
                    }

                }
            });
        }
    }

    /**
     * Mutable state for one viewing session: timestamps for analytics, screen and video geometry
     * for zooming, touch positions for panning, the reconnect counter, and the flags that decide
     * which layout and stream path are active.
     */
    private class SessionAttributes {
        boolean recOrSnap;
        boolean isRec;

        BabyMonitorAuthentication babyMonitorAuthentication;

        /**
         * This and the next two timestamps are refreshed when a relay session is requested, when
         * the stream is opened, and when a relay connection begins.
         */
        long create_session_start_time = System.currentTimeMillis();

        long open_stream_start_time = System.currentTimeMillis();

        long connecting_start_time = System.currentTimeMillis();

        /**
         * Stays -1 until onVideoStreamStarted records the moment the first frames arrived, and
         * that value is passed to the live fragment.
         */
        long view_session_start_time = -1;

        /**
         * The shorter screen side in pixels, whatever the current orientation, as set by
         * recalcDefaultScreenSize. The next field holds the longer side.
         */
        int default_screen_height;

        int default_screen_width;

        /**
         * Largest video size with the stream's aspect ratio that fits the screen in landscape. The
         * landscape branch of resizeFFmpegView uses it as the 1.0 zoom size.
         */
        int default_width;

        int default_height;

        /**
         * Current zoom factor. Pinch zooming keeps it between 1 and 5, the seek bar keeps it
         * between 1 and 5, and a layout change resets it to 1.
         */
        float scale = 1.0f;

        /**
         * The last factor actually applied to the view. resizeFFmpegView compares against it so
         * that tiny pinch steps don't relayout the view.
         */
        float lastScaleFactor = 1.0f;

        /**
         * Touch positions. The pressed values keep the finger-down point, and mx and my keep the
         * previous move point, so each move scrolls by the distance since the last event.
         */
        float pressedX;

        float pressedY;

        float mx;

        float my;

        /**
         * Video width divided by height, for example 1280x720 gives about 1.778. While it is 0, no
         * video size is known and resizeFFmpegView and recalcDefaultScreenSize keep the old sizes.
         */
        float ratio = 0.0f;

        boolean userWantToCancel;

        /**
         * Counts remote restarts in remoteVideoHasStopped and is reset in onStop. The bitrate
         * label is only refreshed on stream start while it is still 0.
         */
        int remote_reconnect_times = 0;

        /**
         * A preferences key name, not an SSID. The current SSID is stored under this key and read
         * back when reconnecting.
         */
        String string_currentSSID = "string_currentSSID";

        String filePath;

        /**
         * Position of the pressed item in the live fragment's menu, or -1 when nothing is pressed.
         * setupPortraitVideoLayout brings back the event log only when it is -1 or the menu is
         * missing.
         */
        int currentBottomMenuPosition = -1;

        boolean isPortrait = true;

        /**
         * Blocks restarts from onStart, onResume and openFFmpegFragment. The timeout dialog's
         * buttons clear it.
         */
        boolean isVideoTimeout = false;

        /**
         * True while the stream comes through a relay session and false for local viewing. The
         * failed-stream analytics event reports it.
         */
        boolean viewRelayRtmp = false;

        boolean isDebugEnabled = false;

        boolean isAdaptiveBitrateEnabled = false;
    }

    /**
     * Fires after VIDEO_TIMEOUT of remote viewing and starts a countdown. If the countdown reaches
     * timeUp, streaming stops and a dialog asks the user what to do. A timerKick instead sends a
     * relay keep-alive and schedules a new VideoTimeoutTask for another full period.
     */
    private class VideoTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // The timer thread may fire after the fragment was removed, and isAdded guards the
            // activity and fragment-manager calls that follow.
            if (isAdded()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The countdown callbacks come from VideoPlaybackTasks' own thread, so
                        // each callback posts back to the UI thread before touching views or the
                        // live fragment.
                        videoPlaybackTasks.initCountDownTimer(new ITimerUpdater() {

                            @Override
                            public void updateCurrentCount(int counter) {

                            }

                            @Override
                            public void timeUp() {
                                // Stops the dialog from being built after onStop, when the
                                // fragment manager may already have saved its state.
                                if (deviceAttributes.activity_has_stopped) {
                                    return;
                                }
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Streaming and all timers stop before the dialog appears,
                                        // and the keep-screen-on flag is cleared so the screen can
                                        // sleep while the dialog waits.
                                        if (liveFragment != null) {
                                            liveFragment.stopStreaming();
                                        }
                                        videoPlaybackTasks.stopAllTimers();

                                        clearKeepScreenOnFlags();
                                        createVideoTimeoutDialog();
                                    }

                                    private void createVideoTimeoutDialog() {
                                        final VideoTimeoutDialog dialog = new VideoTimeoutDialog();
                                        dialog.setCommonDialogListener(new CommonDialogListener() {

                                            @Override
                                            public void onDialogPositiveClick(
                                                    DialogFragment dialogFragment) {
                                                // The positive choice restarts viewing and stores
                                                // SHOULD_VIDEO_TIMEOUT as false. From then on
                                                // shouldVideoTimeout returns false and
                                                // onVideoStreamStarted no longer schedules this
                                                // task.
                                                dialog.dismiss();
                                                sessionAttributes.isVideoTimeout = false;
                                                scanAndViewCamera();
                                                mPrefs.edit()
                                                .putBoolean(
                                                        SHOULD_VIDEO_TIMEOUT,
                                                        false)
                                                .commit();

                                            }

                                            @Override
                                            public void onDialogNegativeClick(
                                                    DialogFragment dialog) {
                                                // The negative choice leaves for the device list.
                                                // The activity is cast to MainActivity, so this
                                                // fragment must be hosted by one.
                                                dialog.dismiss();
                                                sessionAttributes.isVideoTimeout = false;
                                                final Activity activity = getActivity();
                                                if (activity != null) {
                                                    ((MainActivity) activity).switchToDeviceList();
                                                }
                                            }

                                            @Override
                                            public void onDialogNeutral(
                                                    DialogFragment dialog) {
                                                // The neutral choice restarts viewing once but
                                                // leaves the preference alone, so the timeout will
                                                // fire again in a later session.
                                                dialog.dismiss();
                                                sessionAttributes.isVideoTimeout = false;
                                                scanAndViewCamera();

                                            }
                                        });
                                        AnalyticsController
                                                .getInstance()
                                                .trackEvent("Media Timeout While Streaming",
                                                        AnalyticsController.getInstance().getCameraInfo(selectedDevice));
                                        // A child fragment manager ties the dialog to this
                                        // fragment's lifecycle.
                                        dialog.show(getChildFragmentManager(),
                                                "Dialog_Change_Camera_Name");
                                    }
                                });

                            }

                            @Override
                            public void timerKick() {
                                // Once the fragment has stopped, neither a keep-alive is sent nor
                                // is the timeout re-armed.
                                if (deviceAttributes.activity_has_stopped) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        sendKeepAliveRelaySession();
                                    }
                                });
                                // The timer is reinitialised before a new task is scheduled, and
                                // the new task runs another VIDEO_TIMEOUT period from now.
                                videoPlaybackTasks.initRemoteVideoTimer();
                                videoPlaybackTasks
                                        .scheduleRemoteVideoTimerTask(
                                                new VideoTimeoutTask(),
                                                VIDEO_TIMEOUT);

                            }
                        });
                        // The countdown only starts after its callbacks are registered.
                        videoPlaybackTasks.startCountDownTimerThread();
                    }

                });
            }
        }
    }

    /**
     * Stored in deviceAttributes.currentConnectionMode by setupRemoteCamera when a relay session
     * is used.
     */
    public static final int CONNECTION_MODE_REMOTE = 2;

    private static final String TAG = "VideoViewFragment";
    /**
     * Preference key. When it is absent, shouldVideoTimeout treats it as true, so remote sessions
     * time out by default.
     */
    private static final String SHOULD_VIDEO_TIMEOUT = "should_video_view_timeout";
    /**
     * 15 * 60 * 1000 = 900000 ms, so remote viewing is interrupted after 15 minutes unless the
     * countdown's kick re-arms it.
     */
    private static final long VIDEO_TIMEOUT = 15 * 60 * 1000;
    /**
     * 30000 ms. The buffering watchdog started by message 1003 restarts the stream if message 1004
     * does not cancel it within this time.
     */
    private static final long MAX_BUFFERING_TIME = 30 * 1000;

    /**
     * Makes the first fps report of each camera raise the bitrate to 600 exactly once. setCamera
     * sets it back to true.
     */
    private boolean mIsFirstTime = true;

    private FFMpegMovieViewAndroid mMovieView;
    private ScaleGestureDetector mScaleDetector;

    private boolean mIsDebugUIOn = false;

    /**
     * The result of the last isCameraInSameNetwork check. The debug frame-rate label shows it as
     * "L" for local or "R" for remote.
     */
    private boolean mIsLocal = false;

    private DeviceStorageFragment deviceStorageFragment;
    private EventLogFragment eventFragment;

    /**
     * Guards initialize so it runs once per view. onDestroyView clears it so a recreated view gets
     * its holders and sizes again.
     */
    private boolean initialized = false;

    private PanTiltFragment panTiltFragment;
    /**
     * Holds the full stream URL from the relay session, despite the name, and getRemoteIP returns
     * that URL.
     */
    private String remoteIP = "";

    private static final int TOOLBAR_HEIGHT_DP = 100;

    private SharedPreferences mPrefs;

    private RecordingFragment recordingFragment;

    private RelativeLayout mLiveFragmentHolder;

    private View view;

    private FrameLayout mRootViewHolder;

    private FrameLayout mBottomViewHolder;

    private LinearLayout mLinearLayoutHolder;

    /**
     * Set in onCreateView and onStart. While it is null, toggleDebugUIElements does nothing, which
     * keeps it from searching views before the layout exists.
     */
    private VideoViewFragment mVideoViewFragment;

    private DeviceAttributes deviceAttributes = new DeviceAttributes();

    private SessionAttributes sessionAttributes = new SessionAttributes();

    private VideoPlaybackTasks videoPlaybackTasks = new VideoPlaybackTasks();

    private String recordFileName;
    private LiveFragment liveFragment;
    private Device selectedDevice;
    private CameraSettingsFragment settingsFragment;
    private TalkbackFragment talkbackFragment;
    private MelodyFragment melodyFragment;
    private TemperatureFragment tempFragment;
    private boolean isEarlierTabClicked = false;
    private AlertDialog fwUpgradeAlert = null;
    /**
     * Static, so it is shared by all instances. It holds the address and version from the last
     * new-firmware report and is later read by the upgrade button.
     */
    private static IpAndVersion device;

    /**
     * Counts local stream stops seen by videoHasStoppedUnexpectedly. After more than three, the
     * user is sent to the camera list instead of reconnecting Wi-Fi.
     */
    private int unexpectedStopRetries = 0;

    public static int SHOULD_EXIT_NOW_YES = 0x0001FFFF;

    /**
     * Attaches an empty arguments bundle. The camera is not passed here, so setCamera must be
     * called before the fragment starts.
     */
    public static VideoViewFragment newInstance() {
        VideoViewFragment fragment = new VideoViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // This reference is what toggleDebugUIElements checks before it searches for the debug
        // labels.
        this.mVideoViewFragment = this;
        this.view = inflater.inflate(R.layout.fragment_video_view, container,
                false);

        // Debug labels (fps, byte rate) are only updated when the debug_enabled preference is set.
        sessionAttributes.isDebugEnabled = getActivity()
                .getSharedPreferences("MBP_SETTINGS",
                        Context.MODE_PRIVATE).getBoolean("debug_enabled",
                false);

        // Both flags are reset so that callbacks from a previous stop do not block the new view.
        deviceAttributes.activity_has_stopped = false;

        sessionAttributes.userWantToCancel = false;

        // Runs once per view. onDestroyView clears the flag, so a recreated view sets itself up
        // again.
        if (!initialized) {
            initialize();
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AnalyticsController.getInstance().trackScreen("Video View");
    }

    /**
     * On detach, keep-screen-on is released and the timers and relay task stop, so nothing keeps
     * running for a fragment without an activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        clearKeepScreenOnFlags();
        videoPlaybackTasks.stopAllTimers();
        videoPlaybackTasks.stopRelayStreamTask();
    }

    /**
     * Saves the current Wi-Fi SSID for later reconnects, creates the default tool fragments,
     * enables Up navigation, finds the layout holders and gives the video holder a 16:9 height in
     * portrait.
     */
    private void initialize() {
        SharedPreferences settings = getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        WifiManager w = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        // Stored in the SSID format that WifiInfo returns. videoHasStoppedUnexpectedly compares
        // later getSSID values against this same stored string.
        String curr_ssid = w.getConnectionInfo().getSSID();
        settings.edit()
                .putString(sessionAttributes.string_currentSSID, curr_ssid)
                .apply();

        // Default instances, so that removeFragment and the recording checks have something to
        // work with before the user opens any tool.
        panTiltFragment = new PanTiltFragment();
        talkbackFragment = new TalkbackFragment();
        recordingFragment = new RecordingFragment();

        ActionBar actBar = getActionBar();
        actBar.setDisplayHomeAsUpEnabled(true);
        actBar.setHomeButtonEnabled(true);
        getActionBar().setTitle(getActivity().getTitle());

        mRootViewHolder = (FrameLayout) findViewById(R.id.fragmentVideoView_rootViewHolder);
        mLinearLayoutHolder = (LinearLayout) findViewById(R.id.fragmentVideoView_linearLayoutHolder);
        mBottomViewHolder = (FrameLayout) findViewById(R.id.fragmentVideoView_bottomViewFragmentHolder);
        mLiveFragmentHolder = (RelativeLayout) findViewById(R.id.fragmentVideoView_liveFragmentHolder);
        if (mLiveFragmentHolder != null) {

            ViewGroup.LayoutParams layoutParams = mLiveFragmentHolder
                    .getLayoutParams();
            // Only resized when the holder sits in a LinearLayout, because only then can these
            // layout params be cast.
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                /** Set height to compensate for the small black space issue */

                DisplayMetrics displaymetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay()
                        .getMetrics(displaymetrics);
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;
                // Portrait only: the height becomes width / 1.78. For example, a 1080 px wide
                // screen gets a 606 px high video area.
                if (width < height) {
                    params.width = width;
                    params.height = (int) (params.width / 1.78f);
                    mLiveFragmentHolder.setLayoutParams(params);
                }
            }
        }
        // Set after the holders are found, because onConfigurationChanged relies on this flag
        // before touching them.
        initialized = true;
    }

    /**
     * These helpers go through getActivity() or the inflated view, so they only work while the
     * fragment is attached and its view exists.
     */
    private Object getSystemService(String service) {
        return getActivity().getSystemService(service);
    }

    private ActionBar getActionBar() {

        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    private View findViewById(int id) {
        return this.view.findViewById(id);
    }

    /**
     * Reading the item id has no effect, and every item is handled by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every resume. It registers the Wi-Fi receiver, restores the debug labels, and,
     * unless a video timeout or firmware upgrade is in progress, restores the tool menu state,
     * shows a fresh event log and lays out for the current orientation.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause. Unregistering a receiver that was never
        // registered throws, so the two calls must stay in matching lifecycle methods.
        setupWifiBroadcastReceiver();

        // Reapplies the saved debug-label state to the newly shown views.
        this.toggleDebugUIElements(this.mIsDebugUIOn);
        mPrefs = this.getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);

        // During a timeout dialog or a firmware upgrade, the lower fragment is left as it is.
        if (!sessionAttributes.isVideoTimeout
                && !deviceAttributes.is_upgrading) {
            updateActionFragmentsWithMenustate();
            eventFragment = new EventLogFragment();
            Bundle args = new Bundle();
            args.putString("apiKey", Global.getApiKey(getActivity()
                    .getApplicationContext()));

            // The event log reads the camera from DeviceSingleton, so it has to be set before the
            // fragment is shown.
            DeviceSingleton.INSTANCE$.setSelectedDevice(selectedDevice);
            eventFragment.setUseSelectedDevice(true);

            eventFragment.setArguments(args);
            // Replaces whatever tool fragment updateActionFragmentsWithMenustate just showed with
            // the event log.
            this.switchLowerFragmentTo(eventFragment);
            // The layout runs last, so the holders are sized for the fragments just put into them.
            doOrientationLayout();
        }
    }

    /**
     * Makes this fragment the WifiSupervisor listener and registers the supervisor's receiver for
     * supplicant and network state changes. onWifiConnected is then called through that
     * supervisor.
     */
    private void setupWifiBroadcastReceiver() {
        WifiSupervisor.getInstance().setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the activity, so it must be unregistered in onPause to avoid leaking the
        // receiver.
        getActivity().registerReceiver(
                WifiSupervisor.getInstance().getBroadcastReceiver(),
                intentFilter);
    }

    /**
     * Restarts the stream when the phone reaches Wi-Fi. Because the receiver may report several
     * connection events, the streaming-via-Wi-Fi flag makes only the first one act.
     */
    @Override
    public void onWifiConnected() {
        if (WifiSupervisor.getInstance().getIsStreamingViaWifi()) {
            return;
        }

        // Set before the restart so that later broadcasts return early.
        WifiSupervisor.getInstance().setIsStreamingViaWifi(true);

        showSpinner();
        stopLiveFragmentStreaming();
        // A new LiveFragment replaces the old one before the new path is chosen, because
        // openFFmpegFragment hands the URL to whatever liveFragment is current.
        switchToLiveFragment();

        // Chooses the local or relay path in the background.
        onExpectedStreamEnd();

        hideSpinner();
    }

    /**
     * Decides between local and relay viewing off the UI thread, because isCameraInSameNetwork
     * asks CameraAvailabilityManager and updates the device. UI steps are posted back.
     */
    private void onExpectedStreamEnd() {
        AsyncPackage.doInBackground(new Runnable() {

            @Override
            public void run() {
                // Rebuilds the video container (hidden when the camera is unavailable) before a
                // path is chosen.
                VideoViewFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkToShowTimelineAndVideoView();
                    }
                });

                // Local viewing is prepared on the UI thread. The relay path starts straight from
                // the worker thread.
                if (isCameraInSameNetwork()) {
                    VideoViewFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareToViewCameraLocally();
                        }
                    });
                } else {
                    prepareToViewCameraViaRelay();
                }
            }
        });
    }

    private Window getWindow() {

        return getActivity().getWindow();
    }

    /**
     * Unregisters the Wi-Fi receiver, removes the keep-screen-on and fullscreen flags, brings the
     * action bar back, and stops background tasks before the superclass pause.
     */
    @Override
    public void onPause() {
        // This must match the register in onResume; unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(WifiSupervisor.getInstance().getBroadcastReceiver());
        if (this.getWindow() != null) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Landscape layout hides the action bar, so it is shown again for screens that come after
        // this one.
        this.getActionBar().show();

        // Also runs in onStop. Calling it twice just stops already stopped work again.
        this.stopBackgroundTasks();
        super.onPause();
    }

    /**
     * Reads which tool is pressed in the live fragment's menu and shows the matching lower
     * fragment. After rotation or resume, the bottom area then matches the menu.
     */
    private void updateActionFragmentsWithMenustate() {
        /** Check if fragments are open and apply current states to them */
        sessionAttributes.currentBottomMenuPosition = -1;
        sessionAttributes.recOrSnap = false;
        sessionAttributes.isRec = false;

        // Without a live fragment or a menu adapter, the position stays -1 and the recording flags
        // stay false.
        if ((liveFragment != null)
                && (liveFragment.getMenuAdapter() != null)) {
            PlaybackMenuAdapter leftSideMenuImageAdapter = liveFragment.getMenuAdapter();

            sessionAttributes.currentBottomMenuPosition = leftSideMenuImageAdapter
                    .getPressedItemPosition();
            LiveMenuItem item = leftSideMenuImageAdapter.getPressedItem();

            // Recording keeps its running state, because the RecordingFragment shown next is a new
            // instance and reads isRec.
            if (item == LiveMenuItem.RECORD) {
                sessionAttributes.recOrSnap = false;
                sessionAttributes.isRec = recordingFragment.isRecording();
                this.showRecordFragment(true);
            } else if (item == LiveMenuItem.MIC) {
                this.showTalkbackFragment(true);

            } else if (item == LiveMenuItem.PAN) {
                this.showPanFragment(true);

            } else if (item == LiveMenuItem.MELODY) {
                this.showMelodyFragment(true);
            } else if (item == LiveMenuItem.TEMP) {
                this.showTemperatureFragment(true);
            } else if (item == LiveMenuItem.SETTINGS) {
                this.onSettings(true);
            } else if (item == LiveMenuItem.ZOOM) {
                this.onZoom(true);
            } else {
                leftSideMenuImageAdapter.clearPressed();

                this.switchToEventFragment();
            }
        }
    }

    /**
     * Rotation is handled here without recreating the fragment, which only works if the host
     * activity handles configuration changes itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cleared first, so updateActionFragmentsWithMenustate reads the position again from the
        // live fragment's menu.
        sessionAttributes.currentBottomMenuPosition = -1;
        // Before initialize has run, the holders are not found yet, so no layout is attempted.
        if (initialized) {
            updateActionFragmentsWithMenustate();
            doOrientationLayout();
        }

    }

    /**
     * Lays out the video and the controls for the current orientation, and tells VideoScaling the
     * area the video may use. Then it recomputes the default sizes and resets zoom to 1.
     */
    private void doOrientationLayout() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Landscape: the video gets the whole screen, the controls move into a small overlay box,
        // and the action bar is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            VideoScaling.getInstance().setScreenWidthHeight(
                    displayMetrics.widthPixels, displayMetrics.heightPixels);
            mLiveFragmentHolder.setVisibility(View.VISIBLE);

            setupLandscapeVideoLayout();
            setupLandscapeControlLayout();
            getActionBar().hide();
        } else {

            // Portrait: the video area is the screen width by width / 1.78. For example, 1080 px
            // gives 606 px.
            VideoScaling.getInstance().setScreenWidthHeight(
                    displayMetrics.widthPixels,
                    (int) (displayMetrics.widthPixels / 1.78f));
            // The video holder is hidden in portrait when there is no camera or its profile is
            // unavailable, so that only the event log remains.
            if (selectedDevice == null || !selectedDevice.getProfile().isAvailable()) {
                mLiveFragmentHolder.setVisibility(View.GONE);
            }

            setupPortraitVideoLayout();
            setupPortaitControlLayout();
            getActionBar().show();
        }

        // Zoom resets to 1 after every layout change, because the default sizes were just
        // recomputed for the new orientation.
        if (mLiveFragmentHolder != null) {
            recalcDefaultScreenSize();

            sessionAttributes.scale = 1.0f;
            resizeFFmpegView(sessionAttributes.scale);
        }
    }

    /**
     * Moves the bottom holder into the vertical linear layout under the video, so that it fills
     * the remaining height.
     */
    private void setupPortaitControlLayout() {
        ViewParent parent = mBottomViewHolder.getParent();

        // A view can only have one parent, so it is detached from the landscape frame (or from
        // this same layout) before it is added again.
        if (parent != null) {

            ((ViewGroup) parent).removeView(mBottomViewHolder);

        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 17f);
        // The weight set here replaces the 17 passed to the constructor. With height 0, the holder
        // takes all space the video leaves.
        layoutParams.weight = 1f;
        layoutParams.setMargins(0, 0, 0, 0);

        // Added at the end of the linear layout, so it sits below the video holder.
        mLinearLayoutHolder.addView(mBottomViewHolder);

        mBottomViewHolder.setLayoutParams(layoutParams);

    }

    /**
     * Sizes the video holder for portrait. The height is 180dp, or 360dp when the screen is wider
     * than 480dp. On a portrait screen it is then replaced by width / 1.777778, for example 1080
     * px width gives 607 px.
     */
    private void setupPortraitVideoLayout() {
        /** Set portrait mode of the live fragHolder */

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        display.getSize(size);

        // 360 / 2 is integer arithmetic and gives 180dp. It only changes to 360dp on wider
        // displays.
        float portrait_height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 360 / 2, getResources()
                        .getDisplayMetrics());

        // The display width is compared in pixels, so 480dp is first converted with the density.
        if (size.x > (480 * metrics.density)) {
            portrait_height = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 360, getResources()
                            .getDisplayMetrics());
        }

        sessionAttributes.isPortrait = true;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) portrait_height);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // On a portrait-shaped screen the dp height is dropped in favour of a 16:9 box.
        // resizeFFmpegView later reads this height as live_params.height.
        if (width < height) {

            layoutParams.width = width;
            layoutParams.height = (int) (layoutParams.width / 1.777778f);
        }

        // A model id from the registration id decides through PublicDefine whether the event log
        // is brought back. On models for which shouldEnableMic is false, whatever tool was shown
        // stays.
        if (((sessionAttributes.currentBottomMenuPosition == -1) || (liveFragment == null)
                || (liveFragment.getMenuAdapter() == null))
                && (!deviceAttributes.activity_has_stopped)
                && (eventFragment != null)
                && (selectedDevice != null) && PublicDefine.shouldEnableMic(PublicDefine.getModelIdFromRegId(selectedDevice.getProfile()
                .getRegistrationId()))) {
            /** No menu state is set, the activity hasn't stopped,
             * an event fragment already exists and the camera model
             * supports the mic: show the event log again.
             */
            this.switchToEventFragment();
        }

        mLiveFragmentHolder.setLayoutParams(layoutParams);
    }

    /**
     * Moves the bottom holder into the root frame as a bottom-right box, sized from dimension
     * resources, so the tools float over the fullscreen video.
     */
    private void setupLandscapeControlLayout() {
        ViewParent parent = mBottomViewHolder.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(mBottomViewHolder);
        }

        // Dimensions are rounded to whole pixels, because layout params take ints.
        int bottomViewWidth = Math.round(this.getActivity().getResources().getDimension(R.dimen.bottom_video_view_width_landscape));
        int bottomViewHeight = Math.round(this.getActivity().getResources().getDimension(R.dimen.bottom_video_view_height_landscape));
        int bottomViewMargin_bottom = Math.round(this.getActivity().getResources().getDimension(R.dimen.bottom_video_view_margin_bottom_landscape));

        // Bottom and right gravity pin the box to the lower right corner above the bottom margin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                bottomViewWidth, bottomViewHeight, Gravity.BOTTOM | Gravity.RIGHT);
        layoutParams.setMargins(0, 0, 0, bottomViewMargin_bottom);


        // Added last to the frame, so it is drawn above the video.
        mRootViewHolder.addView(mBottomViewHolder);
        mBottomViewHolder.setLayoutParams(layoutParams);

        // Settings are not offered in landscape (onSettings shows a toast there), so an open
        // settings fragment is removed.
        if (settingsFragment != null && settingsFragment.isVisible()) {
            this.removeFragment(settingsFragment);
        }

    }

    /**
     * Switches the window to fullscreen and lets the video holder fill its parent. The event log
     * is removed because the bottom box in landscape is meant for the controls.
     */
    private void setupLandscapeVideoLayout() {
        sessionAttributes.isPortrait = false;
        /** Set landscape mode of the live fragHolder */
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // setFlags with the same value as mask turns only FLAG_FULLSCREEN on. onPause and the
        // portrait layout clear it again.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (!deviceAttributes.activity_has_stopped && (eventFragment != null)) {
            /** Remove the event fragment if there is one and this
             * activity has not stopped
             */
            this.removeFragment(eventFragment);
        }
        mLiveFragmentHolder.setLayoutParams(layoutParams);

    }

    private WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    /**
     * Shared cameras get no options menu items at all, because the whole menu is cleared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (selectedDevice != null && PublicDefine.isSharedCam(PublicDefine.getMacFromRegId(selectedDevice.getProfile().getRegistrationId()))) {
            menu.clear();

        }
    }

    @Override
    public void onDestroyView() {
        // Makes the next onCreateView run initialize again for the new view hierarchy.
        this.initialized = false;
        super.onDestroyView();
    }

    /**
     * Marks the session as stopped and cancelled so that callbacks still in flight return early,
     * resets the reconnect counter, and stops background work.
     */
    @Override
    public void onStop() {
        isEarlierTabClicked = false;
        // Pending timer and thread callbacks check these flags; without them they could restart
        // streaming after the screen is gone.
        deviceAttributes.activity_has_stopped = true;
        sessionAttributes.userWantToCancel = true;
        sessionAttributes.remote_reconnect_times = 0;
        this.stopBackgroundTasks();
        super.onStop();
    }

    /**
     * Stops wifi scanning and recording, removes the viewed-camera preference, releases
     * keep-screen-on, stops every timer and the relay task, and closes the firmware dialog. The
     * order runs from user-visible work to timers.
     */
    private void stopBackgroundTasks() {

        this.stopAllThread();
        this.clearKeepScreenOnFlags();
        videoPlaybackTasks.stopAllTimers();
        this.stopCountDownTimer();
        videoPlaybackTasks.stopRelayStreamTask();
        hideDialogFwPatchFound();
    }

    /**
     * Clears the stop and cancel flags and starts viewing, unless a video timeout or firmware
     * upgrade is pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        deviceAttributes.activity_has_stopped = false;
        sessionAttributes.userWantToCancel = false;

        // Skipped during a timeout dialog or an upgrade, because those flows restart viewing
        // themselves through scanAndViewCamera.
        if (!sessionAttributes.isVideoTimeout
                && !deviceAttributes.is_upgrading) {

            this.mVideoViewFragment = this;
            this.scanAndViewCamera();
        }

    }

    /**
     * Handles messages from the player, relay task, firmware tasks and buffering watchdog. It
     * always returns false, so the owning Handler still runs its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // Messages can arrive after the fragment is detached, and those are dropped because nearly
        // every branch needs the activity.
        if (this.getActivity() == null
                || this.getActivity().getApplication() == null) {

            return false;
        }

        if (msg == null) {

            return false;
        }
        // Codes without a case, including null messages and unknown ids, are ignored.
        switch (msg.what) {
        case 1000: // show the loading spinner
            this.showSpinner();
            break;

        case 1001: // hide the loading spinner
            this.hideSpinner();
            break;

        case 1002: // recording time update
            this.updateRecordingTime(msg.arg1);
            break;
        case -905969657: // player stream stopped
            onVideoStreamStopped();
            break;
        case -905969660: // player stream started
            onVideoStreamStarted();
            break;

        case VideoPlaybackTasks.MSG_RELAY_SESSION_CREATED:
            onViewCameraSuccess(msg);
            break;

        case -905969652: // video size changed
            onVideoSizeChanged(msg);

            break;

        case Streaming.MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY:
            onUnexpectedStreamEnd();
            break;

        case VideoPlaybackTasks.MSG_RELAY_SESSION_FAILED:
            onViewCameraFailed(msg);

            break;

        case -905969655: // stream not usable
            onCameraNotAvailable();

            break;

        case -905969651: // fps update
        	// The first fps report after setCamera raises the camera bitrate from 200 to 600 kbps.
        	// mIsFirstTime makes this happen once per camera.
        	if (mIsFirstTime) {
                deviceAttributes.current_bitrate_value = 600;
                selectedDevice.sendCommandGetSuccess("set_video_bitrate", "600", null);
                mIsFirstTime = false;
        	}
            // The frame-rate label is only written when debug display is enabled in preferences.
            if (sessionAttributes.isDebugEnabled) {
                updateFPS(msg.arg1);
            }
            break;

        case -905969653: // downloaded byte count update
            if (sessionAttributes.isDebugEnabled) {
                int downloadedByteLengh = msg.arg1;
                this.updateDebugBitrateDisplay(downloadedByteLengh);
            }
            break;
        case CheckVersionFW.MSG_NEW_VERSION_FOUND:
            showDeviceFirmwareUpgradeDialog(msg);

            break;
        case CheckVersionFW.MSG_UPGRADE_DONE:
            this.showFirmwareUpgradeDoneDialog();
            break;
        case CheckVersionFW.MSG_UPGRADE_FAILED:
            this.showFirmwareUpgradeFailedDialog(msg);
            break;
        case 1003: // start the buffering watchdog
            this.startMediaStreaming();
            break;

        case 1004: // stop the buffering watchdog
            this.stopMediaStreaming();
            break;
        default:
            break;
        }

        // False is returned after every case as well.
        return false;

    }

    /**
     * Called once frames arrive. It records the session start, checks firmware for local cameras,
     * arms the remote viewing timeout and bitrate label for relay streams, and resizes the view at
     * zoom 1 while hiding the spinner and status text.
     */
    private void onVideoStreamStarted() {
        if (deviceAttributes.activity_has_stopped) {
            return;
        }

        if (sessionAttributes.userWantToCancel) {
            return;
        }

        // The timestamp is passed to the live fragment so that it can show or track how long the
        // session has run.
        sessionAttributes.view_session_start_time = System.currentTimeMillis();

        if (liveFragment != null) {
            liveFragment.setViewSessionStartTime(sessionAttributes.view_session_start_time);
        }

        // The firmware check only runs when the camera is reachable locally, because
        // CheckVersionFW is sent to the local IP and port.
        if (selectedDevice.isAvailableLocally()) {
            if (PublicDefine.shouldCheckFwUpgrade(PublicDefine.getModelIdFromRegId(selectedDevice.getProfile()
                    .getRegistrationId()), selectedDevice.getProfile().getFirmwareVersion())) {
                doCheckFwUpgradeTask();
            }
        } else {

            long elapsed = System.currentTimeMillis()
                    - sessionAttributes.open_stream_start_time;

            AnalyticsController.getInstance().sendOpenWowzaStreamSuccessEvent(
                    getActivity());

            // The remote timer is reinitialised on each start, so a reconnect does not stack a
            // second timeout task.
            this.videoPlaybackTasks.initRemoteVideoTimer();
            // Only scheduled while SHOULD_VIDEO_TIMEOUT is true, which is also the default. The
            // timeout dialog's positive button turns it off.
            if (shouldVideoTimeout()) {
                videoPlaybackTasks.scheduleRemoteVideoTimerTask(
                        new VideoTimeoutTask(), VIDEO_TIMEOUT);
            }

            // Only the first remote connection updates the label. Reconnects are handled by
            // setVideoBitrate, which updates it itself.
            if (sessionAttributes.remote_reconnect_times == 0) {
                updateGlobalBitrateView(deviceAttributes.current_bitrate_value);
            }

        }

        // Default sizes are recomputed before the view is resized at zoom 1.0.
        recalcDefaultScreenSize();
        runOnUiThread(new Runnable() {
            public void run() {
                resizeFFmpegView(1.0f);
                hideSpinner();
                TextView message = (TextView) findViewById(R.id.txtCamOne);
                if (message != null) {
                    message.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Reads SHOULD_VIDEO_TIMEOUT, with true as the default, so that a fresh install times out
     * remote viewing. It also refreshes mPrefs as a side effect.
     */
    private boolean shouldVideoTimeout() {
        mPrefs = getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        return mPrefs.getBoolean(
                SHOULD_VIDEO_TIMEOUT, true);
    }

    private void setShouldVideoTimeout(boolean shouldVideoTimeout) {
        mPrefs = getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        mPrefs.edit()
                .putBoolean(SHOULD_VIDEO_TIMEOUT, shouldVideoTimeout)
                .commit();
    }

    private void trackFPS(int framesPerSecond) {
        BandwidthSupervisor.getInstance().updateFPS(framesPerSecond);
    }

    /**
     * When the player stops, the screen may sleep again and the remote viewing timeout is
     * cancelled.
     */
    private void onVideoStreamStopped() {

        clearKeepScreenOnFlags();

        this.videoPlaybackTasks.stopRemoteVideoTimer();
    }

    /**
     * Recovers from an unexpected stream end in the background. It switches to recovery quality,
     * resets the byte-rate label to 0 kbps, stops timers, and then reconnects locally or, off the
     * local network, asks before streaming on mobile data.
     */
    private void onUnexpectedStreamEnd() {

        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                // Recovery quality is applied before any reconnect, so the next stream starts with
                // those settings.
                adaptVideoQualityToRecoverySettings();

                VideoViewFragment.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AnalyticsController
                                .getInstance()
                                .trackEvent(
                                        getString(R.string.accessing_stream_event_unexcpected_end),
                                        AnalyticsController.getInstance()
                                                .getCameraInfo(selectedDevice));

                        // The byte-rate label shows "0 kbps" while there is no stream.
                        TextView txtBitrate = (TextView) VideoViewFragment.this
                                .findViewById(R.id.textBitrate);
                        if (txtBitrate != null) {
                            String bitrate_str = String.format(
                                    "%d %s",
                                    Integer.valueOf(0), "kbps");
                            txtBitrate.setText(bitrate_str);
                        }

                    }
                });

                // The analytics and label update above still run after cancel. Only the reconnect
                // is skipped.
                if (sessionAttributes.userWantToCancel
                        || deviceAttributes.activity_has_stopped
                        || deviceAttributes.is_upgrading) {
                    return;
                }

                // Timers are stopped before reconnecting, so a pending timeout cannot fire during
                // the new connection attempt.
                videoPlaybackTasks.stopAllTimers();
                stopCountDownTimer();

                // On the same network the local path is used again, after the video container is
                // rebuilt.
                if (isCameraInSameNetwork()) {
                    VideoViewFragment.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkToShowTimelineAndVideoView();
                            prepareToViewCameraLocally();
                        }
                    });
                } else {


                    // Off the local network the dialog is built on the UI thread. Its choice goes
                    // to resolveRemoteStream.
                    VideoViewFragment.this.runOnUiThread(new Runnable() {
                        public void run() {
                            buildDialog();
                        }

                        private void buildDialog() {
                            SharedPreferences settings = getActivity()
                                    .getSharedPreferences(
                                            "MBP_SETTINGS",
                                            Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = settings
                                    .edit();
                            // The check only tests whether the phone has a mobile network type at
                            // all, not whether it is currently connected.
                            if (checkIfDeviceIsMobileCapable()) {
                                // Once bool_dont_ask_me_again is stored, the dialog is skipped and
                                // streaming resumes directly through the else branch below.
                                if (!settings.getBoolean(
                                        "bool_dont_ask_me_again",
                                        false)) {
                                    try {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                getActivity());
                                        LinearLayout streamingAskLayout = (LinearLayout) ((LayoutInflater) getActivity()
                                                .getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE))
                                                .inflate(
                                                        R.layout.bb_dont_ask_me_again,
                                                        null);

                                        final CheckBox dontAskAgain = (CheckBox) streamingAskLayout
                                                .findViewById(R.id.skip);
                                        Spanned msg = Html
                                                .fromHtml("<big>"
                                                        + getActivity()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.mobile_data_3g_is_enabled_continue_to_connect_may_incur_air_time_charge_do_you_want_to_proceed_)
                                                        + "</big>");
                                        builder.setMessage(msg)
                                                .setView(streamingAskLayout)
                                                .setCancelable(true)
                                                .setPositiveButton(
                                                        getActivity()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.Proceed),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // With the box ticked, Proceed stores don't-ask as
                                                                // true and bool_should_turn_on_wifi as false before
                                                                // the reconnect starts.
                                                                if (dontAskAgain
                                                                        .isChecked()) {
                                                                    editor.putBoolean(
                                                                            "bool_dont_ask_me_again",
                                                                            true);
                                                                    editor.putBoolean(
                                                                            "bool_should_turn_on_wifi",
                                                                            false);
                                                                    editor.apply();
                                                                }
                                                                resolveRemoteStream(true);
                                                                dialog.dismiss();
                                                            }

                                                        })
                                                .setNegativeButton(
                                                        getActivity()
                                                                .getResources()
                                                                .getString(
                                                                        R.string.No),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // With the box ticked, No stores don't-ask as true
                                                                // and bool_should_turn_on_wifi as true, then shows
                                                                // the unable-to-continue toast.
                                                                if (dontAskAgain
                                                                        .isChecked()) {
                                                                    SharedPreferences settings = getActivity()
                                                                            .getSharedPreferences(
                                                                                    "MBP_SETTINGS",
                                                                                    Context.MODE_PRIVATE);
                                                                    final SharedPreferences.Editor editor = settings
                                                                            .edit();
                                                                    editor.putBoolean(
                                                                            "bool_dont_ask_me_again",
                                                                            true);
                                                                    editor.putBoolean(
                                                                            "bool_should_turn_on_wifi",
                                                                            true);
                                                                    editor.apply();
                                                                }
                                                                resolveRemoteStream(false);
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                    } catch (Exception e) {
                                        /* Dialog could not be shown: don't continue streaming */
                                        resolveRemoteStream(false);
                                    }

                                } else {
                                    // The question was answered before with the box ticked, so
                                    // streaming resumes without asking.
                                    resolveRemoteStream(true);
                                }
                            } else {
                                resolveRemoteStream(false);
                            }

                        }

                        // Returns true as soon as ConnectivityManager reports any network info for
                        // TYPE_MOBILE, so a phone without mobile data hardware skips the dialog.
                        private boolean checkIfDeviceIsMobileCapable() {
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = connectivityManager
                                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            if (networkInfo != null) {
                                return true;
                            } else {
                                return false;
                            }
                        }

                        // true restarts the relay stream through remoteVideoHasStopped, which also
                        // lowers the bitrate. false only shows a toast and leaves the stream
                        // stopped.
                        private void resolveRemoteStream(boolean shouldConnect) {
                            if (shouldConnect) {
                                remoteVideoHasStopped(Streaming.MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY);
                            } else {
                                Toast.makeText(
                                        getActivity(),
                                        getString(R.string.unable_to_continue_streaming),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }

                    });

                }
            }
        });

    }

    /**
     * Handles a stream that cannot be used. If the camera is still reachable remotely, it lowers
     * quality and opens a new relay session with a low-bandwidth message. Otherwise it reports the
     * camera unavailable and returns to the camera list.
     */
    private void onCameraNotAvailable() {
        if (selectedDevice != null) {
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    // Runs on a worker thread, so each UI step is posted back with runOnUiThread.
                    if (selectedDevice.isAvailableRemotely()) {
                        adaptVideoQualityToRecoverySettings();

                        VideoViewFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AnalyticsController
                                        .getInstance()
                                        .sendOpenWowzaStreamFailedEvent(
                                                getActivity(),
                                                sessionAttributes.viewRelayRtmp);
                                TextView message = (TextView) VideoViewFragment.this
                                        .findViewById(R.id.txtCamOne);
                                if (message != null) {
                                    message.setText(R.string.low_data_bandwidth_detected_trying_to_reconnect);
                                    message.setVisibility(View.VISIBLE);
                                }
                                // The viewing timeout is cancelled before a new relay session
                                // starts, and onVideoStreamStarted re-arms it once frames arrive.
                                cancelVideoTimeoutTask();
                                prepareToViewCameraViaRelay();
                            }
                        });



                    } else {
                        // The camera is not reachable remotely either, so the user is sent back to
                        // the camera list.
                        VideoViewFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(
                                        getActivity(),
                                        getActivity().getString(
                                                R.string.camera_not_available),
                                        Toast.LENGTH_SHORT).show();
                                cancelVideoTimeoutTask();
                                switchToCameraListFragment();

                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Stores the decoded size from arg1 (width) and arg2 (height), updates the aspect ratio,
     * resizes at zoom 1 and refreshes the resolution and frame-rate debug labels.
     */
    private void onVideoSizeChanged(Message msg) {

        deviceAttributes.video_width = msg.arg1;
        deviceAttributes.video_height = msg.arg2;
        // A size with a zero side keeps the previous ratio, which avoids dividing by zero. For
        // example, 640x480 gives a ratio of 1.333.
        if ((deviceAttributes.video_width != 0 && deviceAttributes.video_height != 0)) {
            sessionAttributes.ratio = (float) deviceAttributes.video_width
                    / deviceAttributes.video_height;
        }

        recalcDefaultScreenSize();

        runOnUiThread(new Runnable() {
            public void run() {
                resizeFFmpegView(1.0f);

                TextView txtRes = (TextView) findViewById(R.id.textResolution);
                if (txtRes != null) {
                    String res_str = String.format("%dx%d",
                            Integer.valueOf(deviceAttributes.video_width),
                            Integer.valueOf(deviceAttributes.video_height));
                    txtRes.setText(res_str);

                }
                TextView txtFps = (TextView) findViewById(R.id.textFrameRate);
                if (txtFps != null) {
                    // The frame-rate label restarts at 0 with its local or remote prefix, for
                    // example "L 0", until the next fps report.
                    String fps_str = String.format("%s %d", isInLocalString(),
                            Integer.valueOf(0));
                    txtFps.setText(fps_str);
                }
            }
        });
    }

    /**
     * "L" or "R", based on the last isCameraInSameNetwork result.
     */
    private String isInLocalString() {
        return mIsLocal ? "L" : "R";
    }

    /**
     * Handles a failed relay session. It clears the relay flag, reports the failure, shows the
     * not-accessible message and immediately requests another relay session. Both paths return
     * msg.arg1, and arg2 is read but not used.
     */
    private int onViewCameraFailed(Message msg) {
        int status = msg.arg1;
        int arg2 = msg.arg2;
        sessionAttributes.viewRelayRtmp = false;

        // After stop or cancel, only the relay flag changes and no retry happens.
        if (!sessionAttributes.userWantToCancel
                && !deviceAttributes.activity_has_stopped) {

            AnalyticsController.getInstance().sendCreateSessionFailedEvent(
                    getActivity());

            TextView txt_msg = (TextView) findViewById(R.id.txtCamOne);
            if (txt_msg != null) {
                txt_msg.setText(R.string.camera_is_not_accessible);
                txt_msg.setVisibility(View.VISIBLE);
            }

            // Each failure starts a new session request, and this repeats until a session succeeds
            // or the fragment stops.
            prepareToViewCameraViaRelay();

            return status;
        }
        return status;
    }

    /**
     * Handles a created relay session. The BabyMonitorAuthentication in msg.obj carries the IP,
     * port and stream URL. The stream is set up only when VideoPlaybackTasks accepts the streaming
     * state change.
     */
    private void onViewCameraSuccess(Message msg) {
        if (sessionAttributes.userWantToCancel || deviceAttributes.activity_has_stopped) {
            return;
        }
        BabyMonitorAuthentication bm_auth = (BabyMonitorAuthentication) msg.obj;

        // setStreamingState returning false makes this message do nothing, so a repeated success
        // message does not open a second stream.
        if (videoPlaybackTasks.setStreamingState()) {
            try {
            	// The resolved address is thrown away. The call serves only as a check that the
            	// host name resolves before anything is stored.
            	InetAddress.getByName(bm_auth.getIP());
                String stream_url = bm_auth.getStreamUrl();
                // The stored value is the whole stream URL, and getRemoteIP returns it.
                remoteIP = stream_url;
                videoPlaybackTasks.setStreamUrl(stream_url);
                AnalyticsController.getInstance().sendCreateSessionSuccessEvent(getActivity());
                long elapsed = System.currentTimeMillis() - sessionAttributes.create_session_start_time;
                // Marks when the stream open begins, for analytics timing on the relay path.
                sessionAttributes.open_stream_start_time = System
                        .currentTimeMillis();

                // Switches the connection mode to remote, stores the session, and opens the player
                // with the URL.
                this.setupRemoteCamera(bm_auth);
            } catch (final UnknownHostException uhe) {
                /* Unresolvable address: skip this session. */
            }

        }
    }

    /**
     * Falls back to -1 if there is no task helper, otherwise it returns the helper's streaming
     * state.
     */
    public int getStreamingState() {
        return (videoPlaybackTasks != null )?videoPlaybackTasks.getStreamingState():-1;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    /**
     * Both spinner methods post to the UI thread, so they are safe to call from worker and timer
     * threads. The ProgressBar must exist in the inflated layout.
     */
    private void showSpinner() {

        this.runOnUiThread(new Runnable() {
            public void run() {
                ((ProgressBar) findViewById(R.id.imgLoader))
                        .setVisibility(View.VISIBLE);
            }
        });

    }

    private void hideSpinner() {

        this.runOnUiThread(new Runnable() {
            public void run() {
                ((ProgressBar) findViewById(R.id.imgLoader))
                        .setVisibility(View.GONE);
            }
        });

    }

    /**
     * Shows the byte count from the player as kbps in the debug label, but only while a live
     * fragment exists and the label is visible.
     */
    private void updateDebugBitrateDisplay(int data_in_bytes) {

        // Bytes times 8 divided by 1000 gives kilobits, for example 75000 bytes becomes 600.
        // Integer division drops the remainder.
        final int data_in_kb = data_in_bytes * 8 / 1000;

        if (this.liveFragment != null) {

            runOnUiThread(new Runnable() {
                public void run() {
                    TextView txtBitrate = (TextView) findViewById(R.id.textBitrate);
                    if (txtBitrate != null
                            && txtBitrate.getVisibility() == View.VISIBLE) {
                        String bitrate_str = String.format("%d %s",
                                Integer.valueOf(data_in_kb), "kbps");
                        txtBitrate.setText(bitrate_str);
                    }

                }
            });

        }
    }

    /**
     * Writes the fps from the player into the debug label with the local or remote prefix, for
     * example "R 15". This only happens when a live fragment and an activity exist and the label
     * is visible.
     */
    private void updateFPS(final int fps) {
        if (this.liveFragment != null) {

            Activity activity = getActivity();
            if (activity != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        TextView txtFps = (TextView) findViewById(R.id.textFrameRate);
                        if (txtFps != null
                                && txtFps.getVisibility() == View.VISIBLE) {
                            String fps_str = String.format("%s %d",
                                    isInLocalString(), Integer.valueOf(fps));
                            txtFps.setText(fps_str);
                        }

                    }
                });
            }

        }
    }

    /**
     * Only a recording in progress gets time updates. Messages that arrive after recording stopped
     * are dropped.
     */
    private void updateRecordingTime(int time_in_sec) {

        if (recordingFragment != null && recordingFragment.isRecording()) {
            recordingFragment.updateRecordingTime(time_in_sec);
        }
    }

    /**
     * Cancels the buffering watchdog that startMediaStreaming armed.
     */
    private void stopMediaStreaming() {
        videoPlaybackTasks.stopBufferingTimer();

    }

    /**
     * Arms a watchdog for MAX_BUFFERING_TIME. If buffering has not ended within 30 s, the stream
     * is treated as stopped and restarted through the local or the remote recovery path.
     */
    private void startMediaStreaming() {

        videoPlaybackTasks.initBufferingTimer();
        TimerTask timeOutTask = new TimerTask() {
            public void run() {
                // Runs on the timer thread, so a stop or cancel since scheduling ends it quietly.
                if (sessionAttributes.userWantToCancel
                        || deviceAttributes.activity_has_stopped) {

                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                "Video timeout task completed...",
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // The viewing timeout is cancelled, because the restart below re-arms it once
                // frames flow.
                cancelVideoTimeoutTask();

                // Local cameras recover through the Wi-Fi reconnect path, and remotely reachable
                // ones through a relay restart. A camera that is neither is left alone.
                if (selectedDevice.isAvailableLocally()) {
                    videoHasStoppedUnexpectedly();
                } else if (selectedDevice.isAvailableRemotely()) {

                    remoteVideoHasStopped(Streaming.MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY);
                }

            }
        };
        // The timer is reinitialised first, so a previous watchdog does not also fire.
        videoPlaybackTasks.scheduleBufferTimerTask(timeOutTask,
                MAX_BUFFERING_TIME);

    }

    /**
     * Shows the upgrade failure with the reason from msg.obj. Its only button leads back to the
     * camera list.
     */
    private void showFirmwareUpgradeFailedDialog(Message msg) {
        // The upgrade flag is cleared even if the dialog is not shown, so onStart and onResume can
        // start viewing again.
        deviceAttributes.is_upgrading = false;
        String reason = (String) msg.obj;
        if (!sessionAttributes.userWantToCancel
                && !deviceAttributes.activity_has_stopped) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Spanned message = Html.fromHtml("<big>"
                    + getString(R.string.upgrade_fw_failed) + " "
                    + getString(R.string.reason) + ": " + reason + " "
                    + getString(R.string.please_manually_reboot_the_camera)
                    + "</big>");
            builder.setMessage(message)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.app_brand)
                    .setPositiveButton(
                            getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    switchToCameraListFragment();
                                }
                            });

            AlertDialog alert = builder.create();
            // show can throw when the activity window is already gone, and the dialog is then
            // skipped.
            try {
                alert.show();
            } catch (Exception e) {
                // window has been destroyed so no message box shown
            }
        }
    }

    /**
     * Reports a finished upgrade. Closing the dialog by either route starts viewing the camera
     * again.
     */
    private void showFirmwareUpgradeDoneDialog() {
        deviceAttributes.is_upgrading = false;
        if (!sessionAttributes.userWantToCancel
                && !deviceAttributes.activity_has_stopped) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Spanned message = Html.fromHtml("<big>"
                    + getString(R.string.upgrade_fw_done) + "</big>");
            builder.setMessage(message)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(getString(R.string.updating))
                    .setPositiveButton(
                            getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // OK calls cancel rather than dismiss, so the cancel listener
                                    // below runs for OK as well as for back or an outside touch.
                                    dialog.cancel();

                                }
                            });
            // The camera is scanned and viewed again after the upgrade, since the stream was
            // stopped when the upgrade began.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    scanAndViewCamera();
                }
            });
            AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) {
                // window has been destroyed so no message box shown
            }

        }
    }

    /**
     * Keeps the new-firmware report in the static device field, and offers the upgrade only if the
     * reported IP matches the selected camera's local IP. Reports about other cameras are ignored.
     */
    private void showDeviceFirmwareUpgradeDialog(Message msg) {
        if (!sessionAttributes.userWantToCancel
                && !deviceAttributes.activity_has_stopped) {

            // Stored even when no dialog is shown, and the Yes button of showDialogFwPatchFound
            // later reads the version and IP from it.
            device = (IpAndVersion) msg.obj;

            final String device_ip = device.device_ip;
            if (device_ip != null && selectedDevice != null) {
                // The IP match is case-insensitive, which makes no difference for numeric IPv4
                // addresses.
                if (selectedDevice.getProfile().getDeviceLocation().getLocalIp().equalsIgnoreCase(device_ip)) {
                    showDialogFwPatchFound();
                }
            }
        }
    }

    /**
     * Drops the runnable when the fragment is detached. That is why calls from timers and worker
     * threads do nothing after the activity goes away.
     */
    private void runOnUiThread(Runnable r) {
        Activity a = getActivity();
        if (a != null && r != null) {
            a.runOnUiThread(r);
        }
    }
    
    // ZOOM
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Maps seek bar progress 0–100 to a zoom of 1–5, with anything under 1 raised to 1. For
        // example, progress 40 gives 5 * 0.4 = 2.0, and progress 10 gives 0.5, so 1.0.
        float fProgress = (float) (progress * .01);
        sessionAttributes.scale = Math.max(1.0f, 5.0f * fProgress);

        // No resize when both the new and the last applied zoom are 1.0, so moving the bar at its
        // low end does not relayout the view.
        if ((sessionAttributes.scale != 1.0f)
                || (sessionAttributes.lastScaleFactor != 1.0f)) {
            this.resizeFFmpegView(sessionAttributes.scale);
        }

        if (this.liveFragment != null) {
            // The bar fades out 3000 ms after the last change.
            liveFragment.fadeOutView(seekBar, 3000);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Creates the pinch detector that setupOnTouchEvent feeds. It must run before any two-finger
     * touch, because mScaleDetector is used without a null check.
     */
    @Override
    public void setupScaleDetector() {

        mScaleDetector = new ScaleGestureDetector(getActivity(),
                new ScaleGestureDetector.OnScaleGestureListener() {

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {

                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {

                        // When the resources are not available, the gesture is consumed without
                        // zooming.
                        if (getResources() == null
                                || getResources().getConfiguration() == null) {
                            return true;
                        }

                        float scaleFactor = detector.getScaleFactor();

                        // Pinch factors multiply onto the current zoom, which is then kept between
                        // 1 and 5. For example, 2.0 pinched by 1.5 becomes 3.0, and 4.0 by 1.5 is
                        // capped at 5.0.
                        sessionAttributes.scale *= scaleFactor;
                        sessionAttributes.scale = Math.max(
                                1,
                                Math.min(sessionAttributes.scale, 5.0f));

                        // The bar shows zoom as a percentage of 5. Zoom 1.0 gives 20 and is shown
                        // as 0, the bar's low end. Zoom 1.5 gives 30. The live fragment must exist
                        // here.
                        if ((int) ((sessionAttributes.scale) / 5 * 100) <= 20) {
                            liveFragment.getSeekBar().setProgress(0);
                        } else {
                            liveFragment
                                    .getSeekBar()
                                    .setProgress(
                                            (int) (sessionAttributes.scale / 5 * 100));
                        }

                        // The resize is skipped inside resizeFFmpegView when the step is under
                        // 0.03.
                        resizeFFmpegView(sessionAttributes.scale);

                        if (sessionAttributes.scale == 1.0f) {

                        }

                        return true;
                    }
                });
    }
    // END - ZOOM

    @Override
    public void setupOnTouchEvent() {
        // A tap toggles the fullscreen controls, a drag pans the zoomed video
        RelativeLayout mMovieLayout = (RelativeLayout) this.findViewById(R.id.content_frame);
        // Nothing is attached when the layout has no content_frame.
        if (mMovieLayout != null) {
            mMovieLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    CustomVerticalScrollView vScroll = (CustomVerticalScrollView) VideoViewFragment.this
                            .findViewById(R.id.vscroll);
                    CustomHorizontalScrollView hScroll = (CustomHorizontalScrollView) VideoViewFragment.this
                            .findViewById(R.id.hscroll);

                    // Two or more fingers go to the pinch detector. A single finger taps or drags.
                    if (event.getPointerCount() > 1) {
                        mScaleDetector.onTouchEvent(event);
                    } else {

                        final int action = event.getAction();
                        switch (action & MotionEvent.ACTION_MASK) {
                        // The down point becomes the drag's starting point, and a tap also toggles
                        // between fullscreen and the side menus.
                        case MotionEvent.ACTION_DOWN:
                            sessionAttributes.pressedX = event.getX();
                            sessionAttributes.pressedY = event.getY();
                            sessionAttributes.mx = event.getX();
                            sessionAttributes.my = event.getY();

                            // Showing the fullscreen view also cancels the timer that would switch
                            // it automatically.
                            if (liveFragment.isFullScreen()) {
                                liveFragment.showSideMenusAndStatus();
                            } else {
                                liveFragment.goToFullScreenImmediately();
                                liveFragment.cancelFullscreenTimer();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            final float curX = event.getX();
                            final float curY = event.getY();

                            // Both scroll views move by the finger's distance since the last
                            // event, in the opposite direction. For example, x moving from 100 to
                            // 80 scrolls by +20, so the content follows the finger.
                            vScroll.smoothScrollBy((int) (sessionAttributes.mx - curX),
                                    (int) (sessionAttributes.my - curY));
                            hScroll.smoothScrollBy((int) (sessionAttributes.mx - curX),
                                    (int) (sessionAttributes.my - curY));

                            sessionAttributes.mx = curX;
                            sessionAttributes.my = curY;
                            break;
                        default:
                            break;
                        }
                    }
                    // Every touch is consumed, so views below the movie layout receive none.
                    return true;
                }
            });
        }

    }

    /**
     * Removes a child fragment, even after the state has been saved. A null fragment still commits
     * an empty transaction.
     */
    private void removeFragment(Fragment fragment) {
        /** Removing the melody fragment in landscape also resets
         * the bottom control layout.
        */
        if (fragment instanceof MelodyFragment) {
            // In landscape, switchLowerFragmentTo gives the melody fragment a wrap-content box.
            // Removing it resets the box to the fixed landscape size.
            if (!sessionAttributes.isPortrait) {
                setupLandscapeControlLayout();
            }
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        if (fragment != null) {
            tx.remove(fragment);
        }
        // commitAllowingStateLoss lets removal happen after onSaveInstanceState, for example from
        // background callbacks, at the cost of the change being lost if the state is restored.
        tx.commitAllowingStateLoss();
    }

    /**
     * The scan results are ignored. A finished scan only records which camera is being viewed and
     * starts viewing again while the fragment is running.
     */
    @Override
    public void updateScanResult(ScanProfile[] results, int arg1, int arg2) {
        final SharedPreferences settings = getActivity()
                .getSharedPreferences("MBP_SETTINGS",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Saves the viewed camera's MAC under string_CameraBeingViewed. stopAllThread removes it
        // when viewing stops.
        editor.putString("string_CameraBeingViewed", selectedDevice.getProfile()
                .getMacAddress());
        editor.commit();

        // After onStop, no new viewing is started from a late scan.
        if (!deviceAttributes.activity_has_stopped) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanAndViewCamera();
                }
            });
        }
    }

    /**
     * Returns the portal token, or null when none is saved. getApiKey reads the same preference.
     */
    private String getSavedToken() {
        return getActivity().getSharedPreferences("MBP_SETTINGS",
                Context.MODE_PRIVATE).getString("string_PortalToken",
                null);
    }

    /**
     * Each tool button is logged to analytics and then shows or hides its fragment, where true
     * opens the tool and false closes it.
     */
    @Override
    public void onPan(boolean isEnable) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.selected_video_player_tool_item), getString(R.string.item), getString(R.string.ui_button_video_pan));
        showPanFragment(isEnable);
    }

    /**
     * Closing removes the pan fragment and shows the event log in its place. In landscape
     * switchToEventFragment does nothing, so the bottom box stays empty.
     */
    private void showPanFragment(boolean isEnable) {
        if (isEnable) {
            this.switchToDirectionFragment();
        } else {

            this.removeFragment(panTiltFragment);
            this.switchToEventFragment();
        }
    }

    /**
     * Settings are refused in landscape with a toast. The pressed menu item is cleared and the
     * menu redrawn, so it does not stay highlighted.
     */
    @Override
    public void onSettings(boolean isEnable) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.settings_unavailable_in_landscape), Toast.LENGTH_SHORT).show();
            liveFragment.getMenuAdapter().clearPressed();
            if (liveFragment.getMenuAdapter() != null) {
                liveFragment.getMenuAdapter().notifyDataSetChanged();
            }
        } else {
            this.showSettingsFragment(isEnable);
        }
    }

    /**
     * Opening creates a new settings fragment with this fragment as parent. Closing either shows
     * the event log or only removes settings, depending on the camera model.
     */
    private void showSettingsFragment(boolean isEnable) {
        if (isEnable) {
            settingsFragment = new CameraSettingsFragment();
            settingsFragment.setParentFragment(this);
            this.switchLowerFragmentTo(settingsFragment);
        } else {
            if (PublicDefine.shouldEnableMic(PublicDefine.getModelIdFromRegId(selectedDevice.getProfile()
                    .getRegistrationId()))) {
                this.switchToEventFragment();
            } else {
                this.removeFragment(settingsFragment);
            }
        }
    }

    @Override
    public void onMic(boolean isEnable) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.selected_video_player_tool_item), getString(R.string.item), getString(R.string.ui_button_video_mic));
        showTalkbackFragment(isEnable);
    }

    /**
     * The talkback tool only works for models where shouldEnableMic is true, and for other models
     * both opening and closing are ignored.
     */
    private void showTalkbackFragment(boolean isEnable) {
        if (PublicDefine.shouldEnableMic(PublicDefine.getModelIdFromRegId(selectedDevice.getProfile()
                .getRegistrationId()))) {
            if (isEnable) {
                this.switchToTalkbackFragment();
            } else {
                this.removeFragment(talkbackFragment);
                this.switchToEventFragment();
            }
        }
    }

    /**
     * Zoom has no lower fragment. It only shows the live fragment's zoom bar and hint.
     */
    @Override
    public void onZoom(boolean isEnabled) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.ui_interactions_title), getString(R.string.ui_interaction_button_press), getString(R.string.ui_button_video_zoom));
        if (liveFragment != null) {
            liveFragment.showZoomToastAndZoomBar();
        }
    }

    @Override
    public void onRecord(boolean isEnable) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.selected_video_player_tool_item), getString(R.string.item), getString(R.string.ui_button_video_record));
        showRecordFragment(isEnable);
    }

    /**
     * Device storage cannot be opened in landscape. There is no cleanup on that path, unlike
     * onSettings.
     */
    @Override
    public void onStorage(boolean isEnable) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Toast.makeText(getActivity(), getString(R.string.cannot_view_device_storage_in_landscape), Toast.LENGTH_SHORT).show();
        } else {
            this.showDeviceStorageFragment(isEnable);
        }
    }

    /**
     * Opening only works while the live video is visible. Closing while a recording is running
     * does nothing, so the recording tool stays open.
     */
    private void showRecordFragment(boolean isEnable) {

        if (isEnable) {

            // The new RecordingFragment gets the current recording state, so its controls match a
            // recording that is still running.
            if (liveFragment != null && liveFragment.isVisible()) {
                if (this.recordingFragment != null) {
                    sessionAttributes.recOrSnap = false;
                    sessionAttributes.isRec = this.recordingFragment.isRecording();
                    this.switchToRecordingFragment();
                }
            }

        } else if ((!this.recordingFragment.isRecording())
                && (sessionAttributes.isPortrait)) {
            /**
             * Only switch to the event log in portrait; in landscape the
             * bottom holder is laid out as a small control area.
             */
            this.switchToEventFragment();
        } else if ((!this.recordingFragment.isRecording())
                && (!sessionAttributes.isPortrait)) {
            // Landscape has no event log, so the recording fragment is simply removed.
            this.removeFragment(recordingFragment);
        }

    }

    /**
     * Closing removes the storage fragment and shows the event log.
     */
    private void showDeviceStorageFragment(boolean isEnable) {
        if (isEnable) {
            this.switchToDeviceStorageFragment();
        } else {

            this.removeFragment(deviceStorageFragment);
            this.switchToEventFragment();
        }
    }

    @Override
    public void onMelody(boolean isEnable) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.selected_video_player_tool_item), getString(R.string.item), getString(R.string.ui_button_video_melody));
        showMelodyFragment(isEnable);
    }

    /**
     * The melody index of the previous fragment is passed on, and it is -1 when there was none, so
     * a reopened melody tool shows the same selection.
     */
    private void showMelodyFragment(boolean isEnable) {
        int currentMelodyIdx = -1;
        if (melodyFragment != null) {
            currentMelodyIdx = melodyFragment.getCurrentMelodyIdx();
        }
        if (isEnable) {

            this.switchToMelodyFragment(currentMelodyIdx);
        } else {

            this.removeFragment(melodyFragment);
            this.switchToEventFragment();

        }

    }

    @Override
    public void onTemperature(boolean isEnable) {
        AnalyticsController.getInstance().trackEvent(getString(R.string.selected_video_player_tool_item), getString(R.string.item), getString(R.string.ui_button_video_temperature));
        showTemperatureFragment(isEnable);
    }

    @Override
    public void onAudioEnable(boolean isMuted) {
        if (liveFragment != null) {
            liveFragment.muteAudio(isMuted);
        }
    }

    private void showTemperatureFragment(boolean isEnable) {
        // 25 is the starting value when no temperature fragment existed before. Otherwise the last
        // shown temperature is passed on.
        float current_temp = 25;
        if (tempFragment != null) {
            current_temp = tempFragment.getCurrentTemperature();
        }
        if (isEnable) {

            this.switchToTemperatureFragment(current_temp);
        } else {

            // In portrait the event log replaces the temperature tool. In landscape the
            // temperature fragment is only removed.
            if (sessionAttributes.isPortrait) {
                this.switchToEventFragment();
            } else {
                this.removeFragment(tempFragment);
            }
        }
    }

    /**
     * Builds a new LiveFragment wired to this fragment for button events, view callbacks and its
     * own listener, and swaps it into the upper holder. The previous player fragment is replaced,
     * not reused.
     */
    private void switchToLiveFragment() {
        /*** Use FFMpeg as player ***/
        liveFragment = new LiveFragment();
        liveFragment.setLiveCameraActionButtonListener(this);
        liveFragment.setVideoViewCallback(this);
        liveFragment.setLiveFragmentListener(this);
        liveFragment.setParentInstance(this);
        // mMovieView is only taken when the transaction was committed. The commit is asynchronous,
        // so the new fragment's view may not exist yet at this point.
        if (this.switchUpperFragmentTo(this.liveFragment)) {
            mMovieView = this.liveFragment.getFFMpegMovieViewAndroid();
        }
    }

    /**
     * Each switchTo method creates a new tool fragment, hands it the selected camera, and puts it
     * in the bottom holder through switchLowerFragmentTo.
     */
    private void switchToDirectionFragment() {

        this.panTiltFragment = new PanTiltFragment();
        panTiltFragment.setDevice(this.selectedDevice);
        switchLowerFragmentTo(this.panTiltFragment);
    }

    private void switchToRecordingFragment() {
        this.recordingFragment = new RecordingFragment();
        // isRec must be set before switching, because the new fragment only learns the recording
        // state from this call.
        recordingFragment.setRecording(sessionAttributes.isRec);
        recordingFragment.setDevice(this.selectedDevice);
        switchLowerFragmentTo(this.recordingFragment);
    }

    public void switchToDeviceStorageFragment() {

        this.deviceStorageFragment = new DeviceStorageFragment();
        deviceStorageFragment.setDevice(this.selectedDevice);
        switchLowerFragmentTo(this.deviceStorageFragment);
    }

    /**
     * The melody index from the previous instance is set first, so the new fragment starts on the
     * same melody.
     */
    private void switchToMelodyFragment(final int currentMelodyIdx) {

        this.melodyFragment = new MelodyFragment();
        this.melodyFragment.setCurrentMelodyIdx(currentMelodyIdx);
        melodyFragment.setDevice(this.selectedDevice);
        switchLowerFragmentTo(this.melodyFragment);
    }

    private void switchToEventFragment() {
        /** Only open the event fragment if the orientation is portrait.
         * Otherwise the event fragment would be put into the bottom
         * control layout. If the device gets switched back to portrait,
         * it will show the event log again.
        */
        if ((this.getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) != Configuration.ORIENTATION_LANDSCAPE) {

            // A new event log is created on every switch, with the API key in its arguments and
            // the camera published through DeviceSingleton.
            eventFragment = new EventLogFragment();
            Bundle args = new Bundle();
            args.putString("apiKey", Global.getApiKey(getActivity()
                    .getApplicationContext()));

            DeviceSingleton.INSTANCE$.setSelectedDevice(selectedDevice);
            eventFragment.setUseSelectedDevice(true);

            eventFragment.setArguments(args);
            this.switchLowerFragmentTo(eventFragment);
        }
    }

    /**
     * Uses the temperature carried over by showTemperatureFragment, which is 25 when there was no
     * earlier fragment.
     */
    private void switchToTemperatureFragment(float current_temp) {

        this.tempFragment = new TemperatureFragment();
        tempFragment.setCurrentTemperature(current_temp);
        tempFragment.setDevice(this.selectedDevice);
        switchLowerFragmentTo(this.tempFragment);
    }

    /**
     * The talkback fragment is told the orientation, since its layout differs between the portrait
     * area and the landscape box.
     */
    private void switchToTalkbackFragment() {
        this.talkbackFragment = new TalkbackFragment();
        talkbackFragment.setDevice(this.selectedDevice);
        talkbackFragment.setPortrait(sessionAttributes.isPortrait);
        switchLowerFragmentTo(this.talkbackFragment);
    }

    /**
     * Takes a snapshot at the decoded video size. It does nothing until the player has reported a
     * size, and only while the live fragment is visible.
     */
    public void onSnap() {

        if (!(deviceAttributes.video_width == 0
                || deviceAttributes.video_height == 0) && (this.liveFragment != null)
                && (this.liveFragment.isVisible())) {

            FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid) liveFragment
                    .getView().findViewById(R.id.imageVideo);
            try {
                // A failed snapshot is reported as not enough buffered video, and the user is
                // asked to wait.
                mMovieView.getSnapShot(deviceAttributes.video_width,
                        deviceAttributes.video_height, true);
            } catch (Exception e) {
                Toast.makeText(
                        getActivity(),
                        getActivity().getString(
                                R.string.wait_until_video_has_buffered),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Starts or stops recording on the live movie view. A file name is generated when recording
     * starts and reused when it stops, so a stop has to follow a start on this same instance.
     */
    public void setRecord(boolean on, boolean is_phone_storage) {

        if (liveFragment != null && liveFragment.isVisible()) {
            FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid) liveFragment
                    .getView().findViewById(R.id.imageVideo);
            if (on) {
                // The name is built from the app's brand name and the videos string through
                // Util.getRecordFileName.
                recordFileName = Util
                        .getRecordFileName(getString(R.string.app_brand_application_name)
                                + getString(R.string.videos));

                mMovieView.startRecord(true, is_phone_storage, selectedDevice,
                        recordFileName);

            } else {
                // The stop call passes the same recordFileName that the start call generated.
                mMovieView.startRecord(false, is_phone_storage, selectedDevice,
                        recordFileName);
            }
        }

    }

    /**
     * Clears the viewed-camera preference, stops an active recording, and stops the wifi scan
     * task. It is called from stopBackgroundTasks on pause and stop.
     */
    public void stopAllThread() {

        SharedPreferences settings = this.getActivity()
                .getSharedPreferences("MBP_SETTINGS",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key stored in updateScanResult is removed, so no camera is marked as being viewed
        // once viewing stops.
        editor.remove("string_CameraBeingViewed");
        editor.commit();

        // An active recording is finished through setRecord(false, true). That only works while
        // the live fragment is still visible.
        if (this.recordingFragment != null && this.recordingFragment.isRecording()) {
            this.setRecord(false, true);
        }

        // Stops any MiniWifiScanUpdater loop started by videoHasStoppedUnexpectedly.
        videoPlaybackTasks.stopRunningWifiScanTask();

    }

    /**
     * Selects the camera to view and sends it a 200 kbps bitrate command asynchronously, and the
     * callback ignores the result. The first fps report of the new session raises the bitrate to
     * 600.
     */
    public void setCamera(Device selectedChannel) {
        mIsFirstTime = true;
        this.selectedDevice = selectedChannel;
        // The local copy is set to match the command, so later reductions start from 200.
        deviceAttributes.current_bitrate_value = 200;
        this.selectedDevice.sendCommandAsync("set_video_bitrate", "200", null,
                new FutureCallback<Pair<? extends String, ? extends Object>>() {

            @Override
            public void onSuccess(
                Pair<? extends String, ? extends Object> result) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Starts viewing the selected camera. It keeps the screen on, shows the spinner, rebuilds the
     * video container, and then decides in the background between local viewing, an offline notice
     * or a relay stream.
     */
    public void scanAndViewCamera() {

        // After onStop nothing is started, not even the keep-screen-on flag.
        if (deviceAttributes.activity_has_stopped) {
            return;
        }
        // Keep-screen-on is set before connecting. clearKeepScreenOnFlags removes it when the
        // stream stops, times out or the fragment pauses.
        if (this.getWindow() != null) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Without a camera only the screen flag is set. setCamera has to run before viewing can
        // start.
        if (this.selectedDevice != null) {
            this.showSpinner();
            // bool_use_remote_only is a debug preference. When set, both the local and the offline
            // branches are skipped and the relay path is always used.
            final boolean useRemoteOnly = getActivity()
                    .getSharedPreferences("MBP_SETTINGS",
                            Context.MODE_PRIVATE)
                    .getBoolean("bool_use_remote_only", false);
            if (useRemoteOnly) {
                Toast.makeText(getActivity(),
                        "Forcing remote - set in debug preferences",
                        Toast.LENGTH_SHORT).show();
            }
            // Runs on the UI thread before the background work, so a new LiveFragment already
            // exists when a stream URL is handed over.
            checkToShowTimelineAndVideoView();
            AsyncPackage.doInBackground(new Runnable() {
                @Override
                public void run() {
                    // Local viewing needs Wi-Fi, a same-network match in isCameraInSameNetwork,
                    // and no remote-only override.
                    if (isWifiConnected() && isCameraInSameNetwork()
                            && !useRemoteOnly) {
                        VideoViewFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepareToViewCameraLocally();
                            }
                        });
                    } else if (!selectedDevice.getProfile().isAvailable()
                            && !useRemoteOnly) {
                        // An offline camera sends the user to its event log through MainActivity
                        // instead of trying to stream.
                        VideoViewFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(),
                                        getActivity().getString(R.string.camera_offline),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                ((MainActivity) getActivity())
                                        .goToEventLog(selectedDevice);
                            }
                        });
                    } else {
                        // Everything else goes to the relay path, including a camera that is
                        // remote-only or off the local network.
                        VideoViewFragment.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewRelayStream();
                            }
                        });
                    }
                }
            });

        }

    }

    /**
     * A camera counts as local only when CameraAvailabilityManager finds it local and its MAC
     * address also matches. The result is stored in mIsLocal and on the device, and then returned.
     */
    private boolean isCameraInSameNetwork() {
        boolean isMACEqual = false;
        boolean isLocal = CameraAvailabilityManager.getInstance().isLocal(
                getActivity().getApplicationContext(), selectedDevice);
        if (isLocal) {
            isMACEqual = CameraAvailabilityManager.getInstance()
                    .isMACAddressSame(selectedDevice);
        }

        // The MAC check only runs when the local check passed, and both must pass.
        mIsLocal = isMACEqual && isLocal;
        selectedDevice.setIsAvailableLocally(mIsLocal);
        return mIsLocal;
    }

    /**
     * This method returns if the device is connected to a mobile data carrier.
     * *
     * @return True if mobile data is on. False if not.
     */
    @SuppressWarnings("unused")
    private boolean isMobileDataConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return ((mobileInfo != null) && mobileInfo.isConnected());
    }

    /**
     * Wi-Fi counts only when a TYPE_WIFI network exists and is connected at the moment.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((wifiInfo != null) && wifiInfo.isConnected());
    }

    /**
     * Stamps the connecting time and starts a relay session. The session's outcome comes back
     * through handleMessage.
     */
    private void viewRelayStream() {

        sessionAttributes.connecting_start_time = System.currentTimeMillis();

        this.prepareToViewCameraViaRelay();

    }

    /**
     * Shows the requested camera bitrate, for example "600 kbps", in the global bitrate label on
     * the UI thread. A missing label is skipped.
     */
    private void updateGlobalBitrateView(final int bitrate) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView txtGlobalBitrate = (TextView) findViewById(R.id.textGlobalBitrate);
                if (txtGlobalBitrate != null) {
                    String bitrate_str = String.format("%d %s",
                            Integer.valueOf(bitrate), "kbps");
                    txtGlobalBitrate.setText(bitrate_str);
                }
            }
        });
    }

    /**
     * USE_LOCAL_ONLY defaults to false when it has never been saved.
     */
    public static boolean getLocalOnlySetting(Activity activity) {
        boolean useLocalOnly = false;

        useLocalOnly = activity.getSharedPreferences("MBP_SETTINGS",
                Context.MODE_PRIVATE).getBoolean(
                "USE_LOCAL_ONLY", false);

        return useLocalOnly;
    }

    /**
     * Flips USE_LOCAL_ONLY, saves it synchronously with commit, shows the new mode and returns it.
     * For example, false becomes true and "forcing local stream" is shown.
     */
    public static boolean toggleLocalOnlySetting(Activity activity) {
        boolean useLocalOnly = false;

        SharedPreferences settings = activity.getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        useLocalOnly = settings.getBoolean(
                "USE_LOCAL_ONLY", false);
        SharedPreferences.Editor editor = settings.edit();

        if (!useLocalOnly) {
            useLocalOnly = true;
        } else {
            useLocalOnly = false;
        }

        editor.putBoolean("USE_LOCAL_ONLY",
                useLocalOnly);
        editor.commit();

        Toast.makeText(activity,
                (useLocalOnly) ? "forcing local stream" : "allowing remote stream",
                Toast.LENGTH_SHORT).show();

        return useLocalOnly;
    }

    /**
     * Saves the IP that prepareToViewCameraLocally uses instead of the camera's stored local IP,
     * and confirms it with a toast.
     */
    public static void setIPOverrideSetting(Activity activity, String ip) {

        SharedPreferences settings = activity.getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("LOCAL_IP_OVERRIDE", ip);
        editor.commit();

        String message = "Saved overriding local IP: " + ip;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the saved override IP, or the empty default when none was saved.
     * prepareToViewCameraLocally then uses the camera's own local IP.
     */
    public static String getIPOverrideSetting(Activity activity) {
        String setting = "";
        setting = activity.getSharedPreferences("MBP_SETTINGS",
                Context.MODE_PRIVATE).getString(
                "LOCAL_IP_OVERRIDE", "");
        return setting;
    }

    private void toggleRemoteOnlySetting() {

        SharedPreferences settings = this.getActivity()
                .getSharedPreferences("MBP_SETTINGS",
                        Context.MODE_PRIVATE);
        boolean useRemoteOnly = settings.getBoolean(
                "bool_use_remote_only", false);
        SharedPreferences.Editor editor = settings.edit();

        if (!useRemoteOnly) {
            useRemoteOnly = true;
        } else {
            useRemoteOnly = false;
        }

        editor.putBoolean("bool_use_remote_only", useRemoteOnly);
        editor.commit();

        String message = (useRemoteOnly) ? getActivity().getString(
                R.string.forcing_remote_stream)
                : getActivity().getString(R.string.allowing_local_stream);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a selected camera, because it reads the profile without a null check.
     */
    private String getSelectedRegistrationId() {
        return selectedDevice.getProfile().getRegistrationId();
    }

    /**
     * The API key here is the saved portal token, and it is null if none was stored.
     */
    private String getApiKey() {
        return getPrefString("string_PortalToken", null);
    }

    /**
     * Reloads the shared preferences into mPrefs before each read.
     */
    private String getPrefString(String prefName, String optionalDefault) {
        mPrefs = getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        return mPrefs.getString(prefName, optionalDefault);
    }

    private void scheduleVideoTimeoutTask() {
        if (!shouldVideoTimeout()) {
            videoPlaybackTasks.scheduleRemoteVideoTimerTask(new VideoTimeoutTask(), VIDEO_TIMEOUT);
        }
    }

    /**
     * Cancelling the remote video timer also drops any VideoTimeoutTask waiting on it.
     */
    private void cancelVideoTimeoutTask() {
        this.videoPlaybackTasks.stopRemoteVideoTimer();
    }

    @SuppressWarnings("unused")
    private void toggleAdaptiveBitrate() {
        String mode = "";
        if (sessionAttributes.isAdaptiveBitrateEnabled) {
            mode = "on";
        } else {
            mode = "off";
        }
        selectedDevice.sendCommandGetSuccess(
                "set_adaptive_bitrate", mode, null);
        sessionAttributes.isAdaptiveBitrateEnabled = !sessionAttributes.isAdaptiveBitrateEnabled;
    }

    /**
     * Stores the new bitrate first, so the worker thread sends and displays the latest value when
     * it runs.
     */
    private void setVideoBitrate(final int videoBitrate) {

        deviceAttributes.current_bitrate_value = videoBitrate;
        AsyncPackage.doInBackground(new Runnable() {
            @Override
            public void run() {
                sendVideoBitrateCommand(deviceAttributes.current_bitrate_value);
                updateGlobalBitrateView(deviceAttributes.current_bitrate_value);
            }
        });

    }

    @SuppressWarnings("unused")
    private void sendAdaptiveBitrateCommand() {

        if (!sessionAttributes.isAdaptiveBitrateEnabled) {
            this.selectedDevice.sendCommandGetSuccess(
                    "set_adaptive_bitrate", "on", null);
        }

    }

    @SuppressWarnings("unused")
    private void sendSetResolutionCommand(final String resolution,
            final String apiKey, final String selectedRegID) {

        this.selectedDevice.sendCommandGetSuccess("set_resolution",
                resolution, null);
    }

    /**
     * The bitrate goes to the camera as a decimal string, for example 550 becomes "550".
     */
    private void sendVideoBitrateCommand(final int bitrate) {

        this.selectedDevice.sendCommandGetSuccess("set_video_bitrate",
                bitrate + "", null);
    }

    /**
     * BandwidthSupervisor switches to its recovery quality settings, and this is called before
     * reconnecting after a stall.
     */
    private void adaptVideoQualityToRecoverySettings() {
        BandwidthSupervisor.getInstance().useRecoverySettings();
    }

    /**
     * Shows or hides the four debug labels, but only when debug_enabled is set in preferences. The
     * requested state is saved either way and reapplied in onResume.
     */
    public void toggleDebugUIElements(boolean toggle) {
        if (mVideoViewFragment != null) {
            TextView txtFrameRate = (TextView) mVideoViewFragment
                    .findViewById(R.id.textFrameRate);
            TextView txtRes = (TextView) mVideoViewFragment
                    .findViewById(R.id.textResolution);
            TextView txtBitrate = (TextView) mVideoViewFragment
                    .findViewById(R.id.textBitrate);
            TextView txtGlobalBitrate = (TextView) mVideoViewFragment
                    .findViewById(R.id.textGlobalBitrate);

            // All four labels must exist in the layout when debug is enabled, because they are
            // used without null checks.
            if (sessionAttributes.isDebugEnabled && !toggle) {
                txtFrameRate.setVisibility(View.GONE);
                txtRes.setVisibility(View.GONE);
                txtBitrate.setVisibility(View.GONE);
                txtGlobalBitrate.setVisibility(View.GONE);
            } else if (sessionAttributes.isDebugEnabled && toggle) {
                txtFrameRate.setVisibility(View.VISIBLE);
                txtRes.setVisibility(View.VISIBLE);
                txtBitrate.setVisibility(View.VISIBLE);
                txtGlobalBitrate.setVisibility(View.VISIBLE);
            }
            // Saved even when the labels were not touched, so getToggleDebugUIElements reports the
            // requested state.
            mIsDebugUIOn = toggle;
        }
    }

    public boolean getToggleDebugUIElements() {
        return mIsDebugUIOn;
    }

    /**
     * Builds a local RTSP URL for the selected camera and hands it to the current live fragment.
     * It also records the camera's local IP and port, which the firmware upgrade uses later.
     */
    private void prepareToViewCameraLocally() {
        sessionAttributes.viewRelayRtmp = false;

        deviceAttributes.device_ip = selectedDevice.getProfile()
                .getDeviceLocation().getLocalIp();
        // The port is parsed from the profile string. A value that is not a number throws
        // NumberFormatException.
        deviceAttributes.device_port = Integer.parseInt(selectedDevice
                .getProfile().getDeviceLocation().getLocalPort1());
        // The override IP from the debug settings, if one is saved, replaces the camera's local IP
        // in the URL.
        String deviceIPOverride = getIPOverrideSetting(getActivity());
        // Both URLs use the fixed port from the format, not device_port. Only the host changes.
        if (!deviceIPOverride.equals("")) {
            sessionAttributes.filePath = String.format(
                    "rtsp://user:pass@%s:%d/syvalia",
                    deviceIPOverride, Integer.valueOf(6667));
        } else {
            sessionAttributes.filePath = String.format(
                    "rtsp://user:pass@%s:%d/syvalia",
                    deviceAttributes.device_ip, Integer.valueOf(6667));
        }
        this.openFFmpegFragment();

    }
    
    /**
     * Requests a relay session for the selected camera with the saved token and registration id.
     * The fragment is passed as the callback, and the outcome comes back through handleMessage as
     * MSG_RELAY_SESSION_CREATED or MSG_RELAY_SESSION_FAILED.
     */
    private void prepareToViewCameraViaRelay() {
        sessionAttributes.create_session_start_time = System
                .currentTimeMillis();
        // Set before the request, so that the failed-stream analytics event reports the relay
        // path.
        sessionAttributes.viewRelayRtmp = true;
        // A missing token is passed on as null. The relay task decides how to handle that.
        String saved_token = getApiKey();
        String regId = getSelectedRegistrationId();

        // Any exception while starting the task is ignored, so the user then sees only the
        // spinner.
        try {
            videoPlaybackTasks.startRelayStreamTask(getActivity(), this,
                    LegacyCamProfile.fromDeviceProfile(selectedDevice.getProfile()),
                    regId, saved_token);
        } catch (Exception e) {
            // do nothing
        }

    }

    private void stopCountDownTimer() {
        this.videoPlaybackTasks.stopCountDownTimer();

    }

    /**
     * The host must be a MainActivity, because this cast fails with any other activity.
     */
    private void switchToCameraListFragment() {
        MainActivity sa = (MainActivity) getActivity();
        sa.switchToDeviceList();
    }

    /**
     * Hides the video container and shows the disconnected message when the camera profile is
     * unavailable. Otherwise it shows the container and puts a new LiveFragment in it.
     */
    private void checkToShowTimelineAndVideoView() {
        RelativeLayout videoContainer = (RelativeLayout) findViewById(R.id.fragmentVideoView_liveFragmentHolder);

        // Needs a selected camera and the txtCamOne view, because neither is checked for null.
        if (!selectedDevice.getProfile().isAvailable()) {
            videoContainer.setVisibility(View.GONE);
            TextView tv = (TextView) this.findViewById(R.id.txtCamOne);
            tv.setText(getString(R.string.camera_disconnected_));
        } else {
            videoContainer.setVisibility(View.VISIBLE);
            this.switchToLiveFragment();
        }
    }

    /**
     * Replaces the upper holder's fragment under the tag FFMpegPlayer. It returns true when the
     * transaction was committed and false for a null fragment or an IllegalArgumentException.
     */
    private boolean switchUpperFragmentTo(Fragment fragment) {
        boolean ret_value = false;
        if ((fragment != null)) {
            try {
                FragmentManager fragmentManager = this
                        .getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                // replace removes the previous player fragment, so only one player is in the
                // holder at a time.
                fragmentTransaction.replace(R.id.liveViewFragmentHolder,
                        fragment, "FFMpegPlayer");
                fragmentTransaction.commit();
                // The commit is asynchronous, so true does not mean the new fragment's view exists
                // yet.
                ret_value = true;
            } catch (IllegalArgumentException e) {
            }
        }
        return ret_value;

    }

    /**
     * Replaces the upper fragment. If 'shouldExecuteTransactionImmediately'
     * is 'true', pending transactions are executed right away so the new
     * fragment can be accessed immediately.
     * @param fragment Fragment to replace
     * @param shouldExecuteTransactionImmediately Boolean indicating if pending transactions should be executed immediately
     * @return Returns 'true' if pending transactions were executed.
     */
    private boolean switchUpperFragmentTo(final Fragment fragment, final boolean shouldExecuteTransactionImmediately) {
        boolean ret_value = false;
        if ((fragment != null) && (mVideoViewFragment != null)) {
            try {
                FragmentManager fragmentManager = this
                        .getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.liveViewFragmentHolder,
                        fragment, "FFMpegPlayer");
                fragmentTransaction.commit();
                if (shouldExecuteTransactionImmediately) {
                    ret_value = fragmentManager.executePendingTransactions();
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return ret_value;
    }

    private void updateOptionsMenu() {
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Switches to remote mode, stores the session's IP, port and authentication, and takes the
     * stream URL saved by onViewCameraSuccess as the file path. The player is then opened on a
     * later loop pass.
     */
    private void setupRemoteCamera(final BabyMonitorAuthentication bm_auth) {
        deviceAttributes.currentConnectionMode = CONNECTION_MODE_REMOTE;
        if (bm_auth != null) {
            deviceAttributes.device_ip = bm_auth.getIP();
            deviceAttributes.device_port = bm_auth.getPort();
            sessionAttributes.babyMonitorAuthentication = bm_auth;
        }
        // Reads the URL that onViewCameraSuccess gave to VideoPlaybackTasks just before this call.
        sessionAttributes.filePath = videoPlaybackTasks.getStreamUrl();
        // new Handler() binds to the calling thread's Looper, so this needs a thread with a
        // Looper. Posting lets the current message finish before the player opens.
        new Handler().post(new Runnable() {
            public void run() {
                openFFmpegFragment();
            }
        });
    }

    /**
     * Hands the selected camera and the current file path to the live fragment on the UI thread.
     * Nothing happens without a path, during a video timeout, or without a live fragment.
     */
    @Deprecated
    private void openFFmpegFragment() {
        // The live fragment has to exist already. checkToShowTimelineAndVideoView or
        // switchToLiveFragment creates it before a URL is prepared.
        if ((sessionAttributes.filePath != null)
                && !sessionAttributes.isVideoTimeout
                && (liveFragment != null)) {
            // The thread does nothing itself. It only posts back to the UI thread, so the fragment
            // update happens after the current UI work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            liveFragment.setDevice(selectedDevice);
                            liveFragment.setStreamUrl(sessionAttributes.filePath);
                        }
                    });
                }
            }).start();
        }
    }
    

    /**
     * Sends a keep alive for the relay session.
     */
    private void sendKeepAliveRelaySession() {
        // The request runs on its own thread, because getSessionKey2 is a network call. Without a
        // camera nothing is sent.
        if (this.selectedDevice != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        String saved_token = getSavedToken();
                        String clientType = "browser";
                        // Requesting a session key for the camera with the saved token serves as
                        // the keep-alive. The result and any error are thrown away.
                        base.hubble.meapi.Device.getSessionKey2(saved_token,
                                selectedDevice.getProfile().getRegistrationId(),
                                clientType);
                    } catch (Exception e) {
                    }

                }
            };
            Thread worker = new Thread(runnable);
            worker.start();
        }
    }

    /**
     * Closes the firmware offer if it is showing. stopBackgroundTasks calls it so the dialog does
     * not outlive the screen.
     */
    private void hideDialogFwPatchFound() {
        if ((fwUpgradeAlert != null) && fwUpgradeAlert.isShowing()) {
            try {
                fwUpgradeAlert.dismiss();
            } catch (Exception e) {
                // harmless: the dialog's window may already be gone
            }
        }
    }

    /**
     * Offers the firmware upgrade. Yes stops streaming and timers, sets is_upgrading and runs
     * CheckVersionFW in upgrade mode against the camera. The result returns to handleMessage as
     * upgrade done or failed.
     */
    private void showDialogFwPatchFound() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String msg = getString(R.string.camera_firmware_upgrade_available);
        builder.setMessage(msg).setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.app_brand).setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                // is_upgrading stops a second Yes from starting another upgrade,
                                // and a missing camera also blocks it.
                                if (!deviceAttributes.is_upgrading && selectedDevice != null) {
                                    // Set before streaming stops, so unexpected-stop and scan
                                    // callbacks triggered by the stop return early.
                                    deviceAttributes.is_upgrading = true;
                                    if (liveFragment != null) {
                                        liveFragment.stopStreaming();
                                    }
                                    hideSpinner();
                                    videoPlaybackTasks.stopAllTimers();
                                    stopCountDownTimer();
                                    // The portal user name and password come from preferences, and
                                    // they are null when not saved.
                                    SharedPreferences settings = getActivity()
                                            .getSharedPreferences(
                                                    "MBP_SETTINGS",
                                                    Context.MODE_PRIVATE);
                                    String _portal_usrName = settings
                                            .getString(
                                                    "string_PortalUsr",
                                                    null);
                                    String _portal_usrPwd = settings.getString(
                                            "string_PortalPass",
                                            null);
                                    // Here true selects upgrade mode, and the target version comes
                                    // from the static device report stored by
                                    // showDeviceFirmwareUpgradeDialog.
                                    CheckVersionFW fwUpgradeTask = new CheckVersionFW(
                                            getActivity(), new Handler(
                                                    VideoViewFragment.this),
                                            true, device.device_version,
                                            selectedDevice.getProfile().getRegistrationId(),
                                            _portal_usrName, _portal_usrPwd);

                                    // The request goes to the reported device IP and the port
                                    // saved by prepareToViewCameraLocally, with the
                                    // request_fw_upgrade command appended to the command path.
                                    fwUpgradeTask.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                                                    device.device_ip,
                                                    String.valueOf(deviceAttributes.device_port),
                                                    "/?action=command&command=",
                                                    "request_fw_upgrade" });

                                }

                            }

                        })
                .setNegativeButton(getResources().getString(R.string.No),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                            }
                        });
        // Kept in a field so that hideDialogFwPatchFound can close it later.
        fwUpgradeAlert = builder.create();
        // Touching outside does not close the offer. Only the two buttons or back do.
        fwUpgradeAlert.setCanceledOnTouchOutside(false);
        try {
            fwUpgradeAlert.show();
        } catch (Exception e) {
            // window was destroyed - don't show anything or do anything.
        }
    }

    /**
     * Asks the camera at its local IP and port whether new firmware exists, in check mode with no
     * target version. The answer reaches handleMessage as MSG_NEW_VERSION_FOUND.
     */
    private void doCheckFwUpgradeTask() {
        SharedPreferences settings = getActivity().getSharedPreferences(
                "MBP_SETTINGS", Context.MODE_PRIVATE);
        String _portal_usrName = settings.getString(
                "string_PortalUsr", null);
        String _portal_usrPwd = settings.getString(
                "string_PortalPass", null);
        CheckVersionFW fwCheckTask = new CheckVersionFW(getActivity(), new Handler(
                this), false, null, selectedDevice.getProfile()
                .getRegistrationId(), _portal_usrName, _portal_usrPwd);

        // The four strings are IP, port, command path and command, the same order the upgrade call
        // uses.
        fwCheckTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] {
                        selectedDevice.getProfile().getDeviceLocation()
                                .getLocalIp(),
                        selectedDevice.getProfile().getDeviceLocation()
                                .getLocalPort1(),
                        "/?action=command&command=",
                        "check_fw_upgrade" });
    }

    /**
     * Restarts a remote stream after it stopped. It stops the player, counts the reconnect, lowers
     * the bitrate by 50 while above 300, and for an unexpected stop puts in a new player and
     * requests a new relay session.
     */
    private void remoteVideoHasStopped(int retry_reason) {
        // The player is stopped even when the session was cancelled, so no stream keeps running.
        if (this.liveFragment != null) {
            this.liveFragment.stopStreaming();
        }

        // After stop or cancel, the counter, the bitrate and the reconnect are left alone.
        if (sessionAttributes.userWantToCancel || deviceAttributes.activity_has_stopped) {
            return;
        }
        // A count above 0 keeps onVideoStreamStarted from resetting the bitrate label on later
        // reconnects.
        sessionAttributes.remote_reconnect_times++;
        // For example, starting at 600, successive restarts request 550, 500, 450, 400, 350 and
        // 300. At 300 the value is no longer above the limit and stays there.
        if (deviceAttributes.current_bitrate_value > 300) {
            deviceAttributes.current_bitrate_value -= 50;
            setVideoBitrate(deviceAttributes.current_bitrate_value);
        }
        // Only the unexpected-stop reason reconnects. Any other reason just stops the player.
        switch (retry_reason) {
        case Streaming.MSG_VIDEO_STREAM_HAS_STOPPED_UNEXPECTEDLY:
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switchToLiveFragment();
                    prepareToViewCameraViaRelay();
                }
            });

            break;
        default:
            break;
        }
    }

    /**
     * Handles a stalled local stream. It stops the player, and after more than three stops leaves
     * for the camera list. Otherwise, if the phone is on a different Wi-Fi network than the one
     * saved at start, it starts the scan-and-reconnect loop.
     */
    private void videoHasStoppedUnexpectedly() {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoViewFragment.this.stopLiveFragmentStreaming();

                Activity activity = VideoViewFragment.this.getActivity();
                if (activity != null) {
                    // The counter is raised after the runnable is posted. When called from a timer
                    // thread, the runnable may already see the raised value.
                    if (unexpectedStopRetries > 3) {
                        Toast.makeText(activity,
                                activity.getString(R.string.camera_not_available),
                                Toast.LENGTH_SHORT).show();
                        VideoViewFragment.this.switchToCameraListFragment();
                    } else if (!sessionAttributes.userWantToCancel) {
                        WifiManager wm = (WifiManager) VideoViewFragment.this
                                .getSystemService(Context.WIFI_SERVICE);
                        SharedPreferences settings = activity
                                .getSharedPreferences(
                                        "MBP_SETTINGS",
                                        Context.MODE_PRIVATE);
                        String ssid_no_quote = settings
                                .getString(
                                        sessionAttributes.string_currentSSID,
                                        null);
                        // The live SSID is compared with the saved one. When they match, no scan
                        // runs and nothing restarts the stream from here.
                        if (wm.getConnectionInfo() == null
                                || !wm.getConnectionInfo().getSSID()
                                        .equalsIgnoreCase(ssid_no_quote)) {
                            MiniWifiScanUpdater iw = new MiniWifiScanUpdater();
                            videoPlaybackTasks.startWifiTask(
                                    VideoViewFragment.this.getActivity(), iw);
                        }
                    }

                }

            }
        });
        // Never reset in this code, so the limit covers all local stops during this fragment's
        // life.
        unexpectedStopRetries++;
    }

    private void stopLiveFragmentStreaming() {
        if (liveFragment != null) {
            liveFragment.stopStreaming();
        }
    }

    /**
     * Sizes the movie view for the video ratio and the zoom. Landscape starts from the default
     * size, and portrait fits the video into the holder's height. Both are multiplied by the zoom,
     * and steps under 0.03 are skipped except for 1.0.
     */
    private void resizeFFmpegView(float scaleFactor) {

        // Nothing happens before the first video size is known (ratio 0). A jump back to exactly
        // 1.0 is always applied, even when it is a small step.
        if ((sessionAttributes.ratio != 0.0f)
                && ((Math.abs(scaleFactor - sessionAttributes.lastScaleFactor) >= 0.03) || (scaleFactor == 1.0f))) {

            sessionAttributes.lastScaleFactor = scaleFactor;

            FFMpegMovieViewAndroid mMovieView = (FFMpegMovieViewAndroid) this
                    .findViewById(R.id.imageVideo);
            RelativeLayout liveView = (RelativeLayout) this
                    .findViewById(R.id.fragmentVideoView_liveFragmentHolder);
            if (mMovieView != null) {
                int new_width;
                int new_height;

                // Landscape uses the default size from recalcDefaultScreenSize. For example, a 4:3
                // video on 1920x1080 gives 1440x1080 at zoom 1.
                if ((this.getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE) {
                    new_width = sessionAttributes.default_width;
                    new_height = sessionAttributes.default_height;
                } else {

                    ViewGroup.LayoutParams live_params = liveView.getLayoutParams();
                    // Portrait fits the video into the holder's height. For example, 4:3 with
                    // holder height 607 and a 1080 short side gives 1080 / 1.333 = 810, which is
                    // not less than 607, so the height is 607 and the width ceil(607 * 1.333) =
                    // 810.
                    if ((sessionAttributes.default_screen_height / sessionAttributes.ratio) < live_params.height) {
                        new_width = sessionAttributes.default_screen_height;
                        new_height = (int) Math.ceil(new_width / sessionAttributes.ratio);
                    } else {
                        new_height = live_params.height;
                        new_width = (int) Math.ceil(new_height * sessionAttributes.ratio);
                    }
                }

                // The zoom scales both sides with ceil. For example, 810x607 at zoom 2.0 becomes
                // 1620x1214, and the scroll views let the user pan over the part that does not
                // fit.
                new_width = (int) Math.ceil(new_width * scaleFactor);
                new_height = (int) Math.ceil(new_height * scaleFactor);

                ViewGroup.LayoutParams movie_params = mMovieView.getLayoutParams();
                movie_params.width = new_width;
                movie_params.height = new_height;

                mMovieView.setLayoutParams(movie_params);
            }
        }

    }

    /**
     * Normalises the screen to landscape (the short side as height, the long side as width) and
     * fits the video ratio into it, giving the zoom-1 size used in landscape. Without a window
     * manager the metrics stay 0 and so do the sizes.
     */
    private void recalcDefaultScreenSize() {

        DisplayMetrics displaymetrics = new DisplayMetrics();

        if (getWindowManager() != null) {
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }

        // Orientation does not matter here. A 1080x1920 portrait screen and a 1920x1080 landscape
        // screen both give height 1080 and width 1920.
        if (displaymetrics.widthPixels > displaymetrics.heightPixels) {
            sessionAttributes.default_screen_height = displaymetrics.heightPixels;
            sessionAttributes.default_screen_width = displaymetrics.widthPixels;
        } else {
            sessionAttributes.default_screen_height = displaymetrics.widthPixels;
            sessionAttributes.default_screen_width = displaymetrics.heightPixels;
        }
        // A wide video is limited by the width: ratio 2.4 gives 1080 * 2.4 = 2592, more than 1920,
        // so 1920x800. A narrower one is limited by the height: 4:3 gives 1440x1080.
        if(sessionAttributes.ratio != 0) {
            if(sessionAttributes.default_screen_height * sessionAttributes.ratio > sessionAttributes.default_screen_width) {
                sessionAttributes.default_width = sessionAttributes.default_screen_width;
                sessionAttributes.default_height = (int) (sessionAttributes.default_width / sessionAttributes.ratio);
            } else {
                sessionAttributes.default_height = sessionAttributes.default_screen_height;
                sessionAttributes.default_width = (int) (sessionAttributes.default_height * sessionAttributes.ratio);
            }
        }
    }

    /**
     * Lets the screen sleep again. Without a window there is nothing to clear.
     */
    private void clearKeepScreenOnFlags() {
        if (this.getWindow() != null) {
            this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    /**
     * Puts a tool fragment into the bottom holder. In landscape it first sizes the holder as the
     * fixed box, or as a wrap-content box for the melody tool. If the transaction throws, an error
     * toast is shown and the user goes back to the camera list.
     */
    private void switchLowerFragmentTo(Fragment fragment) {
        if (fragment != null) {

            // The melody tool keeps the landscape width and bottom margin but may grow in height
            // with its content.
            if (!sessionAttributes.isPortrait && (fragment instanceof MelodyFragment)) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Math.round(getResources().getDimension(R.dimen.bottom_video_view_width_landscape)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
                params.setMargins(0, 0, 0,
                        Math.round(getResources().getDimension(R.dimen.bottom_video_view_margin_bottom_landscape)));
                mBottomViewHolder.setLayoutParams(params);
            } else if (!sessionAttributes.isPortrait) {
                // Any other fragment in landscape gets the fixed box again, undoing an earlier
                // melody layout.
                setupLandscapeControlLayout();
            }

            FragmentTransaction fragTrans = this.getChildFragmentManager()
                    .beginTransaction();
            try {
                fragTrans
                        .replace(
                                R.id.fragmentVideoView_bottomViewFragmentHolder,
                                fragment);
                // Allows state loss, so the switch also works from callbacks that arrive after
                // onSaveInstanceState.
                fragTrans.commitAllowingStateLoss();
            } catch (Exception e) {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.an_error),
                        Toast.LENGTH_SHORT).show();
                switchToCameraListFragment();
            }
        }
    }

    public void checkAndFlushAllBuffers() {
        if (liveFragment != null) {
            liveFragment.checkAndFlushAllBuffers();
        }

    }

    private void cameraConnectionLost() {
        Toast.makeText(getActivity(),
                getActivity().getString(R.string.camera_connection_lost),
                Toast.LENGTH_LONG).show();
        switchToCameraListFragment();
    }

    public interface OnFragmentInteractionListener {
    }

}
