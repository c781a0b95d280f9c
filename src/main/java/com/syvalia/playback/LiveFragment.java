/*
 * Plays a live camera stream in an FFmpeg-backed movie view and builds the row of camera action
 * buttons shown over it. Callers set the parent fragment, device, callbacks and listeners first,
 * then call setStreamUrl, which starts playback only when the fragment's view exists and the movie
 * view is shown, and otherwise stops streaming. For shared cameras a worker thread asks the camera
 * for its running OS, over local HTTP or through the relay, sets the pan/tilt and melody flags,
 * then builds the menu on the UI thread. The side menu and camera name reappear on touch or
 * configuration change, and fade out when a screen-timeout thread fires.
 */
package com.syvalia.playback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.jalbebex.registration.ui.FadeOutAnimationAndGoneListener;
import com.jalbebex.ui.VerticalSeekBar;
import com.jalbebex.ui.VideoViewFragment;
import com.jalbebex.ui.patrol.PatrolVideoFragment;
import com.media.ffmpeg.FFMpeg;
import com.media.ffmpeg.FFMpegException;
import com.media.ffmpeg.android.FFMpegMovieViewAndroid;
import com.obbefen.ScreenTimeOutRunnable;
import com.calrizo.syvalia.ui.ILiveFragmentCallback;
import com.calrizo.syvalia.ui.LiveCameraActionButtonListener;
import com.calrizo.syvalia.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import ui.LiveMenuItem;
import ui.PlaybackMenuAdapter;

public class LiveFragment extends Fragment {
    private GridView gridview;
    private RelativeLayout rLayout;
    private Context context;
    /**
     * Receives the zoom bar's seek events; it must be set through setParentInstance before
     * onCreateView runs, or the bar gets no listener.
     */
    private VideoViewFragment parentFragment;
    private FFMpegMovieViewAndroid mMovieView;
    private VerticalSeekBar zoomBar;
    private FrameLayout zoomBarContainer;
    /**
     * The current screen-timeout runnable and the thread running it; both are replaced on each
     * tryToGoToFullScreen call after the old one is cancelled.
     */
    private ScreenTimeOutRunnable timeOut;
    private Thread _timeOut;
    private PlaybackMenuAdapter menuAdpt;
    private DisplayMetrics metrics;
    /**
     * False while the side menu and name are shown; set true as soon as their fade-out starts.
     */
    private boolean isFullScreen;
    /**
     * Wrapped in a new Handler when playback starts, so it must be set before setStreamUrl.
     */
    private Handler.Callback videoViewCallback;

    public void setViewSessionStartTime(long set_viewSession_start_time) {
        // Kept until stopStreaming resets it to -1.
        view_session_start_time = set_viewSession_start_time;
    }


    public void stopStreaming() {

        // Clears the recorded session start once a session was running and a device is set.
        if (view_session_start_time != -1 && selected_channel != null && selected_channel!= null) {
            view_session_start_time = -1;
        }
        // Skips the release while the player is already releasing, so onStop followed by onDestroy
        // does not release twice.
        if (mMovieView != null && !mMovieView.isReleasingPlayer()) {
            mMovieView.release();
        }
    }

    public void muteAudio(Boolean isEnabled) {
        // Passes the flag to the movie view, so it may only be called after onCreateView has
        // assigned the view.
        mMovieView.enableAudio(isEnabled);
    }

    @Override
    public void onStop() {
        // Every stop releases the player; onStart does not restart it, so playback resumes only
        // through another setStreamUrl.
        stopStreaming();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMovieView != null && !mMovieView.isReleasingPlayer()) {
            mMovieView.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-showing the menus also reapplies the camera-name margin for the new orientation and
        // restarts the full-screen timer.
        showSideMenusAndStatus();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        rLayout = (RelativeLayout) inflater.inflate(
                R.layout.live_fragment, container, false);
        context = getActivity();
        mMovieView = (FFMpegMovieViewAndroid) rLayout.findViewById(R.id.imageVideo);

        zoomBar = (VerticalSeekBar) rLayout.findViewById(R.id.zoomBar);
        // Zoom bar changes go straight to the parent fragment.
        zoomBar.setOnSeekBarChangeListener(parentFragment);

        zoomBarContainer = (FrameLayout) rLayout.findViewById(R.id.zoomBarContainer);
        // The container starts hidden; showZoomToastAndZoomBar is what reveals it.
        showOrHideView(zoomBarContainer, View.INVISIBLE);
        return rLayout;
    }

    public FFMpegMovieViewAndroid getFFMpegMovieViewAndroid() {
        return mMovieView;
    }

    public void showZoomToastAndZoomBar() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.use_pinch_to_zoom_or_zoom_bar), Toast.LENGTH_SHORT).show();
        // Shows the container and the bar (which the last fade left gone), then fades the bar
        // itself out over 3000 ms.
        showOrHideView(zoomBarContainer, View.VISIBLE);
        showOrHideView(zoomBar, View.VISIBLE);
        fadeOutView(zoomBar, 3000);
    }

    /**
     * Clears any running animation before setting visibility, so a fade in progress does not keep
     * running over the new state. A null view is ignored.
     */
    private void showOrHideView(View view, int showOrHide) {
        if (view != null) {
            view.clearAnimation();
            view.setVisibility(showOrHide);
        }
    }

    public SeekBar getSeekBar() {
        return zoomBar;
    }

    public void setParentInstance(Fragment f) {
        // Throws ClassCastException if the fragment is not a VideoViewFragment.
        parentFragment = (VideoViewFragment) f;
    }

    public void setStreamUrl(String url) {
        // Stores the URL and tries to start playback at once; setDevice must already have been
        // called, because setup reads the device's name and model.
        filePath = url;
        setupFFMpegPlayer(false);
    }

    public void setDevice(Device s_channel) {
        selected_channel = s_channel;
    }

    private void queryRunningOS() {
        // The request blocks, so it runs off the UI thread. It writes the feature flags and then
        // posts the menu build back to the UI thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                if (selected_channel != null) {
                    String http_pass = String.format("%s:%s", "camera", "000000");
                    String res = null;
                    String cmd = "get_running_os";

                    // Local camera: sends an HTTP request to its local IP and first port, with the
                    // command in the query string.
                    if (selected_channel.isAvailableLocally()) { /*local */
                        String device_address_port = selected_channel.getProfile().getDeviceLocation().getLocalIp() + ":" +
                                selected_channel.getProfile().getDeviceLocation().getLocalPort1();
                        String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", cmd);
                        res = HTTPRequestSendRecvTask.sendRequest_block_for_response(http_addr, "camera", http_pass);
                    } else { /*stun */
                        // Remote camera: the same command goes through the relay under the portal
                        // token saved in MBP_SETTINGS. With no saved token, res stays null and the
                        // flags keep their previous values.
                        cmd = "action=command&command=" + cmd;
                        String saved_token = context.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE)
                                .getString("string_PortalToken", null);

                        if (saved_token != null) {
                            res = UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token,
                                    selected_channel.getProfile().getRegistrationId(),
                                    cmd);
                        }
                    }

                    if (res != null) {
                        if (res.startsWith("get_running_os")) {
                            // Drops the command name plus two separator characters. For example, a
                            // reply made of the command name, two separators and MACOS leaves just
                            // MACOS.
                            res = res.substring("get_running_os".length() + 2);
                            // A value of -1 leaves both flags unchanged.
                            if (res.equalsIgnoreCase("-1")) {

                            } else {
                                // MACOS turns off pan/tilt and melody. Any other OS turns melody
                                // on, and turns pan/tilt on unless the model id is 0033.
                                if (res.equalsIgnoreCase("MACOS")) {
                                    shouldTurnOnPanTilt = false;
                                    shouldTurnOnMelody = false;
                                } else {
                                    if (selected_channel.getProfile().getModelId().equalsIgnoreCase("0033"))
                                        shouldTurnOnPanTilt = false;
                                    else
                                        shouldTurnOnPanTilt = true;

                                    shouldTurnOnMelody = true;
                                }
                            }
                        }
                    }

                    // null once the user has left and the fragment is detached
                    Activity activity = getActivity();
                    // The menu is built even when the request failed, using whatever the flags
                    // hold, false by default.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupBottomMenu();
                            }
                        });

                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Returns early when there is no view yet. When there is a view but the movie view is hidden,
     * it stops streaming instead of starting it.
     */
    private void setupFFMpegPlayer(boolean show_dialog) {
        if (getView() == null)
            return;

        TextView txtCamName = (TextView) getView().findViewById(R.id.txtCamName);
        if (txtCamName != null) {
            txtCamName.setText(selected_channel.getProfile().getName());
        }


        if (mMovieView.isShown()) {
            if (liveFragmentListener != null) {
                // Lets the host install pinch-zoom and touch handling on the stream.
                liveFragmentListener.setupScaleDetector();
                liveFragmentListener.setupOnTouchEvent();
            }
            shouldEnableMic = PublicDefine.shouldEnableMic(selected_channel.getProfile().getModelId());

            // Shared cameras take their flags from the asynchronous OS query. Other models get
            // pan/tilt from the model id and melody on, and build the menu right away.
            if (selected_channel != null && selected_channel != null
                    && PublicDefine.isSharedCam(selected_channel.getProfile().getModelId()))
                queryRunningOS();
            else {
                shouldTurnOnPanTilt = PublicDefine.shouldEnablePanTilt(selected_channel.getProfile().getModelId());
                shouldTurnOnMelody = true;
                setupBottomMenu();
            }

            // Only a player that is not already playing is initialised, so a repeated setStreamUrl
            // call does not restart a running stream.
            if (!mMovieView.isPlaying()) {
                try {
                    new FFMpeg();
                    // The Handler binds to the calling thread's looper, so videoViewCallback
                    // messages arrive on that thread.
                    mMovieView.initVideoView(new Handler(videoViewCallback), false,
                            PublicDefine.isSharedCam(selected_channel.getProfile().getModelId()));
                    mMovieView.setVideoPath(filePath);
                } catch (FFMpegException e) {
                }
            }

        } else {
            stopStreaming();
        }

    }

    @Override
    public void onPause() {
        // Pausing empties the menu adapter; a fresh adapter is made the next time setupGridView
        // runs.
        if (null != menuAdpt) {
            menuAdpt.clearAll();
        }
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the device became unavailable while away, shows a toast and returns to the device
        // list. The host activity must be a MainActivity.
        if (selected_channel != null && !selected_channel.getProfile().isAvailable()) {
            MainActivity activity = (MainActivity) getActivity();
            Toast.makeText(activity, activity.getString(com.jalbebex.petcam.R.string.cannot_go_to_camera), Toast.LENGTH_SHORT).show();
            activity.switchToDeviceList();
        }
    }


    public void showSideMenusAndStatus() {

        // Showing the menus leaves full-screen mode, and the call at the end restarts the
        // countdown back into it.
        isFullScreen = false;
        RelativeLayout leftSideMenuContainer = (RelativeLayout) getActivity().findViewById(R.id.left_side_menu_container);
        if (leftSideMenuContainer != null) {
            leftSideMenuContainer.setVisibility(View.VISIBLE);
        }

        RelativeLayout leftSideMenu = (RelativeLayout) getActivity().findViewById(R.id.left_side_menu);
        if (leftSideMenu != null) {
            leftSideMenu.clearAnimation();
            leftSideMenu.setVisibility(View.VISIBLE);
            GridView gridview = (GridView) leftSideMenu.findViewById(R.id.slide_content);
            gridview.invalidate();
        }

        if (getView() != null) {
            TextView txtCamName = (TextView) getView().findViewById(R.id.txtCamName);

            if (txtCamName != null && selected_channel != null) {
                txtCamName.setText(selected_channel.getProfile().getName());
                txtCamName.setVisibility(View.VISIBLE);
                // In landscape the camera name is pushed down by the theme's action bar height, or
                // by 0 when the theme does not resolve that attribute.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
                    TypedValue tv = new TypedValue();
                    int actionBarHeightInPixel=0;
                    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
                    {
                        actionBarHeightInPixel = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            txtCamName.getLayoutParams();
                    params.setMargins(0,actionBarHeightInPixel, 0, 0);
                    txtCamName.setLayoutParams(params);
                }
                else if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            txtCamName.getLayoutParams();
                    // In portrait the top margin is a fixed 10 raw pixels.
                    params.setMargins(0, 10, 0, 0);
                    txtCamName.setLayoutParams(params);

                }
            }
        }

        tryToGoToFullScreen();
    }

    public void tryToGoToFullScreen() {
        // Cancelling the previous timer first keeps at most one timeout thread tied to this
        // fragment.
        cancelFullscreenTimer();
        // When the timeout runs its runnable, goToFullScreen fades the views out over 1000 ms.
        timeOut = new ScreenTimeOutRunnable(getActivity(), new Runnable() {
            @Override
            public void run() {
                goToFullScreen();
            }
        });
        _timeOut = new Thread(timeOut, "Screen Timeout");
        _timeOut.start();
    }


    public void goToFullScreen() {
        goToFullScreen(1000);
    }

    public void goToFullScreenImmediately() {
        goToFullScreen(0);
    }

    /**
     * delay is the fade duration. A value of 0 gives a zero-length fade that ends at once.
     */
    private void goToFullScreen(int delay) {
        isFullScreen = true;
        if (getView() != null) {
            // The container is looked up in the activity, while the menu and name are looked up in
            // this fragment's view. Each is faded only if found, and the menu and name only if
            // currently shown.
            RelativeLayout leftSideMenuContainer = (RelativeLayout) getActivity().findViewById(R.id.left_side_menu_container);
            if (leftSideMenuContainer != null) {
                fadeOutView(leftSideMenuContainer, delay);
            }
            RelativeLayout leftSideMenu = (RelativeLayout) getView().findViewById(R.id.left_side_menu);
            if (leftSideMenu != null && leftSideMenu.isShown()) {
                fadeOutView(leftSideMenu, delay);
            }
            TextView txtCamName = (TextView) getView().findViewById(R.id.txtCamName);
            if (txtCamName != null && txtCamName.isShown()) {
                fadeOutView(txtCamName, delay);
            }
        }
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void fadeOutView(View v, int duration_ms) {
        // Uses the fadeout resource but overrides its duration. The listener is bound to the view
        // being faded.
        Animation myFadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        myFadeAnimation.setDuration(duration_ms);
        myFadeAnimation.setAnimationListener(new FadeOutAnimationAndGoneListener(v));
        v.startAnimation(myFadeAnimation);
    }

    public void cancelFullscreenTimer() {
        // Cancelling marks the runnable cancelled, interrupts its thread and waits up to 1000 ms
        // for it to end. Clearing timeOut makes a second call a no-op.
        if (timeOut != null) {
            timeOut.setCancel(true);
            _timeOut.interrupt();
            try {
                _timeOut.join(1000L);
            } catch (InterruptedException ex) {

            }
            timeOut = null;
        }
    }

    private final View.OnTouchListener gridViewTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            Log.i("LiveFragment","inside onTouch of gridview");

            // Masking off the pointer-index bits lets multi-touch variants match the plain DOWN
            // and UP cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Any touch on the menu brings the menus back and restarts the full-screen
                    // countdown.
                    showSideMenusAndStatus();
                    break;
                case MotionEvent.ACTION_UP:
                    // On release, each child currently laid out is sent a synthetic ACTION_UP at
                    // (0,0), with downTime 0 and the current time as event time.
                    int child_count = ((GridView) v).getChildCount();
                    for (int i = 0; i < child_count; i++) {
                        MotionEvent ev = MotionEvent.obtain(
                                0, System.currentTimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0);
                        View img = ((GridView) v).getChildAt(i);
                        img.dispatchTouchEvent(ev);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the GridView keep handling the touch, so item clicks still
            // reach onItemClickListener.
            return false;
        }
    };

    public void setLiveCameraActionButtonListener(LiveCameraActionButtonListener mListener) {
        liveCameraActionButtonListener = mListener;
    }

    public void setVideoViewCallback(Handler.Callback callback) {
        videoViewCallback = callback;
    }

    public void setLiveFragmentListener(ILiveFragmentCallback callback) {
        liveFragmentListener = callback;
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View v,
                                final int position,
                                final long id) {

            // A click only redraws the grid's item views. getView() must not be null here.
            RelativeLayout ll = (RelativeLayout) getView().findViewById(R.id.left_side_menu);
            GridView gridview;

            if (ll != null) {
                gridview = (GridView) ll.findViewById(R.id.slide_content);
                gridview.invalidateViews();
            }
        }
    };

    private void setupBottomMenu() {
        // The menu lives in this fragment's view, which is gone once the user has left.
        if (getView() != null) {
            // In patrol mode, recognised by the listener being a PatrolVideoFragment, no action
            // buttons are built.
            if (!isPatrollingMode())
                setupActionButtons();
        }
    }

    private boolean isPatrollingMode() {
        return liveCameraActionButtonListener instanceof PatrolVideoFragment;
    }

    private void setupActionButtons() {
        // Cached here for setupGridView's width calculation.
        metrics = context.getResources().getDisplayMetrics();

        List<LiveMenuItem> menuItems = new ArrayList<LiveMenuItem>();
        // RECORD always comes first and ZOOM and SETTINGS always come last. The optional items in
        // between depend on profile capabilities and the flags; storage is only offered when the
        // camera is reachable locally.
        menuItems.add(LiveMenuItem.RECORD);

        if (!selected_channel.getProfile().isVTechCamera() && !selected_channel.getProfile().hasNoSpeaker() && shouldTurnOnMelody)
            menuItems.add(LiveMenuItem.MELODY);

        if (selected_channel.getProfile().doesHaveTemperature()) {
            menuItems.add(LiveMenuItem.TEMP);
        }

        if (selected_channel.getProfile().doesHavePanTilt() && shouldTurnOnPanTilt)
            menuItems.add(LiveMenuItem.PAN);

        if (selected_channel.getProfile().doesHaveTalkback() && shouldEnableMic) {
            menuItems.add(LiveMenuItem.MIC);
        }

        if (selected_channel.getProfile().doesHaveSDStorage() && selected_channel.isAvailableLocally()) {
            menuItems.add(LiveMenuItem.STOARGE);

        }
        if (selected_channel.getProfile().doesHaveMicrophone()) {
            menuItems.add(LiveMenuItem.MUTE);
        }

        menuItems.add(LiveMenuItem.ZOOM);
        menuItems.add(LiveMenuItem.SETTINGS);

        setupGridView(menuItems);
    }


    private void setupGridView(List<LiveMenuItem> menuItems) {
        RelativeLayout leftSideMenu = (RelativeLayout) getActivity().findViewById(R.id.left_side_menu);
        gridview = (GridView) leftSideMenu.findViewById(R.id.slide_content);
        Resources r = getResources();
        int menu_width = 1;
        // The menu width is 75% of the shorter screen side. For example, on a 1080x1920 screen it
        // is 810 px.
        if (metrics.widthPixels < metrics.heightPixels) {
            menu_width = (int) (metrics.widthPixels * 0.75);
        } else {
            menu_width = (int) (metrics.heightPixels * 0.75);

        }

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                menu_width,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 24 dp is converted to pixels. The top margin is a quarter of it and the bottom a half:
        // at density 3, 72 px gives 18 px and 36 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        layout.setMargins(0, (int) (px / 4), 0, (int) px / 2);
        leftSideMenu.setLayoutParams(layout);

        menuAdpt = new PlaybackMenuAdapter(context, menuItems, liveCameraActionButtonListener, gridview);
        // One column per item lays the buttons out in a single row. Six items in 810 px give 135
        // px columns, and there are always at least three items, so the divisor is never zero.
        int numCols = menuItems.size();
        gridview.setNumColumns(numCols);
        gridview.setColumnWidth(menu_width / numCols);
        gridview.setAdapter(menuAdpt);
        gridview.invalidateViews();
        gridview.setOnTouchListener(gridViewTouchListener);
        gridview.setOnItemClickListener(onItemClickListener);
    }

    public PlaybackMenuAdapter getMenuAdapter() {
        return menuAdpt;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listeners on detach means isPatrollingMode returns false and the adapter
        // gets a null listener if the menu is rebuilt afterwards.
        liveCameraActionButtonListener = null;
        liveFragmentListener = null;
    }

    public void checkAndFlushAllBuffers() {
        // Does nothing before the view has been created.
        if (mMovieView != null)
            mMovieView.checkAndFlushAllBuffers();
    }

    /**
     * Set by setStreamUrl and handed to the movie view when playback starts.
     */
    private String filePath = null;
    private Device selected_channel = null;

    private ILiveFragmentCallback liveFragmentListener = null;
    private LiveCameraActionButtonListener liveCameraActionButtonListener = null;

    /**
     * All three stay false until setupFFMpegPlayer or the OS query sets them, which hides the
     * matching menu items.
     */
    private boolean shouldEnableMic = false;
    private boolean shouldTurnOnPanTilt = false;
    private boolean shouldTurnOnMelody = false;

    /**
     * -1 means no view session is being tracked.
     */
    private long view_session_start_time = -1;
}
