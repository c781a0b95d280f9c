/*
 * Plays one camera's live stream in an FFmpeg movie view and builds a one-row grid of action
 * buttons that fits that camera. The host must call setDevice and setVideoViewCallback before
 * setStreamUrl, because setStreamUrl at once reads the device profile and starts the player. The
 * mic, pan-tilt and melody flags come either straight from the model id or from a background query
 * for the camera's running OS, and the button grid is built on the UI thread once they are known.
 * A separate timer thread, restarted by each touch or rotation, calls goToFullScreen when it
 * expires, which hides the menu and fades out the camera name.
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

public class PetcamLiveFragment extends Fragment {

	private Context context;

	private RelativeLayout rLayout;
	private GridView gridview;
	private PlaybackMenuAdapter menuAdpt;

	private FFMpegMovieViewAndroid mMovieView;
	private DisplayMetrics metrics;

	private VerticalSeekBar zoomBar;

	/**
	 * timeOut is the runnable and _timeOut the thread running it; a non-null timeOut means a timer
	 * thread was started and not yet cancelled.
	 */
	private ScreenTimeOutRunnable timeOut;
	private Thread _timeOut;
	private FrameLayout zoomBarContainer;

	private String filePath = null;
	private Device selected_channel = null;

	private LiveCameraActionButtonListener liveCameraActionButtonListener = null;
	private Handler.Callback videoViewCallback;

	private boolean shouldEnableMic = false;
	/**
	 * This flag and shouldTurnOnMelody may be written by the queryRunningOS worker thread and are
	 * read on the UI thread when the buttons are built.
	 */
	private boolean shouldTurnOnPanTilt = false;
	private boolean shouldTurnOnMelody = false;
	/**
	 * -1 means no view session is being timed.
	 */
	private long view_session_start_time = -1;

	public void setViewSessionStartTime(long start_time) {
		view_session_start_time = start_time;
	}

	private boolean isFullScreen;
	private VideoViewFragment parentFragment;

	/**
	 * Skips release while the player reports a release in progress, so a release that is already
	 * running is not started a second time.
	 */
	public void stopStreaming() {
		if (view_session_start_time != -1 && selected_channel != null
				&& selected_channel != null) {
			view_session_start_time = -1;
		}
		if (mMovieView != null && !mMovieView.isReleasingPlayer()) {
			mMovieView.release();
		}
	}

	/**
	 * Needs mMovieView, which exists only after onCreateView has run.
	 */
	public void muteAudio(Boolean isEnabled) {
		mMovieView.enableAudio(isEnabled);
	}

	@Override
	public void onStop() {
		stopStreaming();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the same guard as stopStreaming, so a release begun in onStop is not repeated here.
		if (mMovieView != null && !mMovieView.isReleasingPlayer()) {
			mMovieView.release();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// On rotation this hides the menu, sets the camera name margin for the new orientation and
		// restarts the fullscreen timer.
		showSideMenusAndStatus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rLayout = (RelativeLayout) inflater.inflate(R.layout.live_fragment,
				container, false);

		context = getActivity();

		mMovieView = (FFMpegMovieViewAndroid) rLayout
				.findViewById(R.id.imageVideo);

		zoomBar = (VerticalSeekBar) rLayout.findViewById(R.id.zoomBar);
		// Changes on the zoom bar go to parentFragment as the seek bar listener.
		zoomBar.setOnSeekBarChangeListener(parentFragment);
		zoomBarContainer = (FrameLayout) rLayout
				.findViewById(R.id.zoomBarContainer);
		showOrHideView(zoomBarContainer, View.INVISIBLE);

		return rLayout;
	}

	/**
	 * The running animation is cleared first, so one that is still playing cannot keep the view
	 * looking other than the visibility set here.
	 */
	private void showOrHideView(View view, int showOrHide) {
		if (view != null) {
			view.clearAnimation();
			view.setVisibility(showOrHide);
		}
	}

	/**
	 * Has an effect only once the view exists, and selected_channel must already be set, because
	 * setupFFMpegPlayer reads its profile.
	 */
	public void setStreamUrl(String url) {
		filePath = url;
		setupFFMpegPlayer(false);
	}

	public void setDevice(Device s_channel) {
		selected_channel = s_channel;

	}

	/**
	 * Runs on a worker thread because both requests block until the camera answers. Whether or not
	 * the request works, the menu is then built with whatever flag values are set at that point.
	 */
	private void queryRunningOS() {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				if (selected_channel != null) {
					String http_pass = String.format("%s:%s", "camera",
							"000000");
					String res = null;
					String cmd = "get_running_os";
					// When the camera is on the local network, it is asked directly over HTTP at
					// its local IP and first port, with the command in the query string.
					if (selected_channel.isAvailableLocally()) {
						String device_address_port = selected_channel
								.getProfile().getDeviceLocation().getLocalIp()
								+ ":"
								+ selected_channel.getProfile()
										.getDeviceLocation().getLocalPort1();
						String http_addr = String.format("%1$s%2$s%3$s%4$s",
								"http://",
								device_address_port, "/?action=command&command=", cmd);
						res = HTTPRequestSendRecvTask
								.sendRequest_block_for_response(http_addr,
										"camera", http_pass);
					} else {
						// Remote requests need the saved portal token; without it res stays null
						// and both flags keep their earlier values.
						cmd = "action=command&command=" + cmd;
						String saved_token = context.getSharedPreferences(
								"MBP_SETTINGS",
								Context.MODE_PRIVATE).getString(
								"string_PortalToken", null);
						if (saved_token != null) {
							res = UDTRequestSendRecvTask
									.sendRequest_via_stun2(
											saved_token,
											selected_channel.getProfile()
													.getRegistrationId(), cmd);
						}
					}
					if (res != null
							&& res.startsWith("get_running_os")) {
						// The reply is expected to be the command name, two separator characters,
						// then the value: "get_running_os: MACOS" is cut at index 14+2=16, leaving
						// "MACOS". A value of "-1" leaves the flags unchanged.
						res = res.substring(
								"get_running_os".length() + 2,
								res.length());
						if (!res.equalsIgnoreCase("-1")) {
							if (res.equalsIgnoreCase("MACOS")) {
								shouldTurnOnPanTilt = false;
								shouldTurnOnMelody = false;
							} else {
								if (selected_channel.getProfile().getModelId()
										.equalsIgnoreCase("0033")) {
									shouldTurnOnPanTilt = false;
								} else {
									shouldTurnOnPanTilt = true;
								}
								shouldTurnOnMelody = true;
							}
						}
					}
					// null once the user has left and the fragment is detached
					Activity activity = getActivity();
					if (activity != null) {
						// Building the menu touches views, so it is posted to the UI thread;
						// setupBottomMenu checks again that the view still exists.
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
	 * Acts only when the fragment has a view. If the movie view is not on screen, the stream is
	 * stopped instead of set up.
	 */
	private void setupFFMpegPlayer(boolean show_dialog) {
		if (getView() != null) {

			TextView txtCamName = (TextView) getView().findViewById(
					R.id.txtCamName);
			if (txtCamName != null) {
				txtCamName.setText(selected_channel.getProfile().getName());
			}

			if (mMovieView.isShown()) {
				if (liveFragmentListener != null) {
					liveFragmentListener.setupScaleDetector();
					liveFragmentListener.setupOnTouchEvent();
				}

				// The mic flag is set here, before either branch below builds the menu that reads
				// it.
				shouldEnableMic = PublicDefine
						.shouldEnableMic(selected_channel.getProfile()
								.getModelId());

				// Shared cameras learn their pan-tilt and melody flags from the camera at runtime,
				// and the menu follows later. Other models take them from the model id and build
				// the menu right away.
				if (selected_channel != null
						&& selected_channel != null
						&& PublicDefine.isSharedCam(selected_channel
								.getProfile().getModelId())) {
					queryRunningOS();
				} else {
					shouldTurnOnPanTilt = PublicDefine
							.shouldEnablePanTilt(selected_channel.getProfile()
									.getModelId());
					shouldTurnOnMelody = true;
					setupBottomMenu();
				}

				// Playback starts only when nothing is playing, so a URL set during playback is
				// stored but not played.
				if (!mMovieView.isPlaying()) {
					try {
						// If the FFMpeg constructor or initVideoView throws FFMpegException,
						// setVideoPath is skipped and no stream starts.
						new FFMpeg();
						// The handler wraps videoViewCallback, so the callback must be set before
						// this point.
						mMovieView.initVideoView(
								new Handler(videoViewCallback), false,
								PublicDefine.isSharedCam(selected_channel
										.getProfile().getModelId()));
						mMovieView.setVideoPath(filePath);
					} catch (FFMpegException e) {

					}
				}
			} else {
				stopStreaming();
			}

		}
	}

	@Override
	public void onPause() {
		// Empties the menu adapter when the fragment pauses.
		if (menuAdpt != null) {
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

		// A camera that can be reached neither locally nor remotely shows a toast and sends the
		// user back to the device list. The cast assumes the host activity is a MainActivity.
		if (selected_channel != null) {
			if (!selected_channel.isAvailableLocally()
					&& !selected_channel.isAvailableRemotely()) {
				MainActivity activity = (MainActivity) getActivity();
				Toast.makeText(activity,
						activity.getString(R.string.cannot_go_to_camera),
						Toast.LENGTH_SHORT).show();
				activity.switchToDeviceList();
			}
		}
	}

	/**
	 * Hides the side menu, shows the camera name and restarts the timer that
	 * switches back to full screen.
	 */
	public void showSideMenusAndStatus() {
		isFullScreen = false;

		RelativeLayout leftSideMenuContainer = (RelativeLayout) getActivity()
				.findViewById(R.id.left_side_menu_container);
		if (leftSideMenuContainer != null) {
			leftSideMenuContainer.setVisibility(View.GONE);
		}
		RelativeLayout leftSideMenu = (RelativeLayout) getActivity()
				.findViewById(R.id.left_side_menu);
		if (leftSideMenu != null) {
			leftSideMenu.clearAnimation();
			leftSideMenu.setVisibility(View.GONE);
			GridView gridview = (GridView) leftSideMenu
					.findViewById(R.id.slide_content);
			gridview.invalidate();
		}
		if (getView() != null) {
			TextView txtCamName = (TextView) getView().findViewById(
					R.id.txtCamName);
			if (txtCamName != null && selected_channel != null) {
				txtCamName.setText(selected_channel.getProfile().getName());
				txtCamName.setVisibility(View.VISIBLE);
				// In landscape the name's top margin equals the theme's action bar height, and
				// stays 0 if the attribute does not resolve.
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					int i = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 22, getResources()
									.getDisplayMetrics());

					TypedValue tv = new TypedValue();
					int actionBarHeightInPixel = 0;
					if (context
							.getTheme()
							.resolveAttribute(android.R.attr.actionBarSize, tv,
									true))
						actionBarHeightInPixel = TypedValue
								.complexToDimensionPixelSize(tv.data,
										getResources().getDisplayMetrics());

					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtCamName
							.getLayoutParams();
					params.setMargins(0, actionBarHeightInPixel, 0, 0);
					txtCamName.setLayoutParams(params);

				} else {
					if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						int i = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
										.getDisplayMetrics());
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtCamName
								.getLayoutParams();
						// In portrait the top margin is a fixed 10 raw pixels.
						params.setMargins(0, 10, 0, 0);
						txtCamName.setLayoutParams(params);
					}
				}
			}
		}
		// Every call ends by restarting the countdown to full screen.
		tryToGoToFullScreen();
	}

	/**
	 * Restarts the timer that switches to full screen when it runs out.
	 */
	public void tryToGoToFullScreen() {
		// The old timer is cancelled first, so the fragment runs at most one timer thread at a
		// time.
		cancelFullscreenTimer();
		timeOut = new ScreenTimeOutRunnable(getActivity(), new Runnable() {
			@Override
			public void run() {
				goToFullScreen();
			}
		});
		_timeOut = new Thread(timeOut, "Screen Timeout");
		_timeOut.start();
	}

	/**
	 * Hides the side menu and fades out the camera name.
	 */
	public void goToFullScreen() {

		// The camera name fades out over 1000 ms.
		goToFullScreen(1000);
	}

	/**
	 * Hides the side menu and fades out the camera name over the given
	 * duration.
	 */
	private void goToFullScreen(int delay) {
		isFullScreen = true;
		if (getView() != null) {
			RelativeLayout leftSideMenuContainer = (RelativeLayout) getActivity()
					.findViewById(R.id.left_side_menu_container);
			if (leftSideMenuContainer != null)
				leftSideMenuContainer.setVisibility(View.GONE);
			RelativeLayout leftSideMenu = (RelativeLayout) getView()
					.findViewById(R.id.left_side_menu);
			if (leftSideMenu != null && leftSideMenu.isShown())
				leftSideMenu.setVisibility(View.GONE);

			TextView txtCamName = (TextView) getView().findViewById(
					R.id.txtCamName);
			if (txtCamName != null && txtCamName.isShown())
				fadeOutView(txtCamName, delay);
		}
	}

	/**
	 * The given duration replaces the one in the fadeout animation resource.
	 */
	public void fadeOutView(View v, int duration_ms) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(context,
				R.anim.fadeout);
		myFadeAnimation.setDuration(duration_ms);
		myFadeAnimation.setAnimationListener(new FadeOutAnimationAndGoneListener(
				v));
		v.startAnimation(myFadeAnimation);
	}

	/**
	 * Sets the cancel flag, interrupts the thread to wake it if it is sleeping, then waits up to
	 * 1000 ms for it to end, which can block the calling thread that long.
	 */
	public void cancelFullscreenTimer() {
		if (timeOut != null) {
			timeOut.setCancel(true);
			_timeOut.interrupt();
			try {
				_timeOut.join(1000);
			} catch (InterruptedException e) {
			}
			timeOut = null;
		}
	}

	/**
	 * Returns false, so the GridView still handles every event itself, item clicks included.
	 */
	private final View.OnTouchListener gridViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			Log.i("LiveFragment", "inside onTouch of gridview");
			final int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {

				showSideMenusAndStatus(); // when the button is pressed, reset
											// the countdown timer

				break;
			}
			case MotionEvent.ACTION_UP: {

				// On ACTION_UP, each child now laid out gets a made-up ACTION_UP at (0,0), so that
				// none of the buttons stays in its pressed state.
				for (int i = 0; i < ((GridView) v).getChildCount(); i++) {
					View img = ((GridView) v).getChildAt(i);
					img.dispatchTouchEvent(MotionEvent.obtain(0,
							System.currentTimeMillis(), MotionEvent.ACTION_UP,
							0.0f, 0.0f, 0));
				}
				break;
			}
			}
			return false;
		}
	};

	public void setLiveCameraActionButtonListener(
			LiveCameraActionButtonListener mListener) {
		liveCameraActionButtonListener = mListener;
	}

	public void setVideoViewCallback(Handler.Callback callback) {
		videoViewCallback = callback;
	}

	private ILiveFragmentCallback liveFragmentListener = null;

	public void setLiveFragmentListener(ILiveFragmentCallback callback) {
		liveFragmentListener = callback;
	}

	private void setupBottomMenu() {
		// In patrol mode the action buttons are not built, nor once the view is gone.
		if (getView() != null && !isPatrollingMode()) {
			setupActionButtons();
		}
	}

	/**
	 * Patrol mode is detected from the type of the action listener that was set.
	 */
	private boolean isPatrollingMode() {
		return liveCameraActionButtonListener instanceof PatrolVideoFragment;
	}

	/**
	 * RECORD always comes first and ZOOM and SETTINGS always come last, with the optional items in
	 * between. For example, a profile with only temperature and microphone, and melody turned off,
	 * gives RECORD, TEMP, MUTE, ZOOM, SETTINGS: five columns.
	 */
	private void setupActionButtons() {
		metrics = context.getResources().getDisplayMetrics();

		List<LiveMenuItem> menuItems = new ArrayList<LiveMenuItem>();
		menuItems.add(LiveMenuItem.RECORD);
		if (!selected_channel.getProfile().isVTechCamera()
				&& !selected_channel.getProfile().hasNoSpeaker()
				&& shouldTurnOnMelody) {
			menuItems.add(LiveMenuItem.MELODY);
		}
		if (selected_channel.getProfile().doesHaveTemperature()) {
			menuItems.add(LiveMenuItem.TEMP);
		}
		if (selected_channel.getProfile().doesHavePanTilt()
				&& shouldTurnOnPanTilt) {
			menuItems.add(LiveMenuItem.PAN);
		}
		if (selected_channel.getProfile().doesHaveTalkback()
				&& shouldEnableMic) {
			menuItems.add(LiveMenuItem.MIC);
		}
		// SD storage is offered only while the camera can be reached locally.
		if (selected_channel.getProfile().doesHaveSDStorage()
				&& selected_channel.isAvailableLocally()) {
			menuItems.add(LiveMenuItem.STOARGE);
		}
		if (selected_channel.getProfile().doesHaveMicrophone()) {
			menuItems.add(LiveMenuItem.MUTE);

		}
		menuItems.add(LiveMenuItem.ZOOM);
		menuItems.add(LiveMenuItem.SETTINGS);

		setupGridView(menuItems);

	}

	/**
	 * The menu is 75% of the shorter screen side wide and has one column per item, so all items
	 * fit in a single row. For example, on 1080x1920 it is 810 px wide, and 5 items give 162 px
	 * columns. The menu is left GONE here.
	 */
	private void setupGridView(List<LiveMenuItem> menuItems) {
		RelativeLayout leftSideMenu = (RelativeLayout) getActivity()
				.findViewById(R.id.left_side_menu);
		gridview = (GridView) leftSideMenu.findViewById(R.id.slide_content);
		Resources r = getResources();

		int menu_width;
		if (metrics.widthPixels < metrics.heightPixels) {
			// portrait
			menu_width = (int) (metrics.widthPixels * 0.75);
		} else {
			menu_width = (int) (metrics.heightPixels * 0.75);
		}

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				menu_width, RelativeLayout.LayoutParams.WRAP_CONTENT);

		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
				r.getDisplayMetrics());
		// The top margin is 24dp/4 = 6dp and the bottom margin is 24dp/2 = 12dp.
		layout.setMargins(0, (int) (px / 4.0f), 0, (int) px / 2);
		leftSideMenu.setLayoutParams(layout);

		menuAdpt = new PlaybackMenuAdapter(context, menuItems,
				liveCameraActionButtonListener, gridview);
		int numCols = menuItems.size();
		gridview.setNumColumns(numCols);
		gridview.setColumnWidth(menu_width / numCols);
		gridview.setAdapter(menuAdpt);
		gridview.invalidateViews();

		gridview.setOnTouchListener(gridViewTouchListener);
		gridview.setOnItemClickListener(onItemClickListener);
		leftSideMenu.setVisibility(View.GONE);

	}

	/**
	 * A click only redraws the grid. The button's action is handled through the adapter, which
	 * holds the action listener.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			RelativeLayout leftSideMenu = (RelativeLayout) getView()
					.findViewById(R.id.left_side_menu);
			if (leftSideMenu != null) {
				GridView gridview = (GridView) leftSideMenu
						.findViewById(R.id.slide_content);
				gridview.invalidateViews();
			}
		}
	};

	public PlaybackMenuAdapter getMenuAdapter() {
		return menuAdpt;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Both listeners are dropped, so the fragment does not call into the host after it is
		// detached.
		super.onDetach();
		liveCameraActionButtonListener = null;
		liveFragmentListener = null;
	}
}
