/*
 * Shows and edits a pet camera's fence distances (narrow, medium, large and tolerance), saving
 * them in preferences and, when the camera is available, sending them to the camera. onCreateView
 * binds the views and fills the distance labels from the comma-separated "fence_value" preference.
 * It also restores the selected device and, if the camera is available, starts a background query
 * whose reply overwrites the labels and value fields on the UI thread. initViews then gives each
 * distance row a slider dialog and wires the save button. The four value fields hold meters as
 * strings and are shared by the query, the dialogs and the save button, while the labels show
 * meters or feet according to the "units" preference. Saving joins toggle, sensitivity and the
 * four distances into one six-field string, stores it, and sends it with set_fence_settings over
 * local HTTP or through UDTRequestSendRecvTask.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.syvalia.PetCamDeviceCommunicator;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.jalbebex.ui.PetcamPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class PetcamFenceSettingsFragment extends Fragment{

	/**
	 * Root of the inflated layout; initResources looks up every child view in it, so it must be
	 * set before that call.
	 */
	private View view;
	/**
	 * Camera this screen edits, taken from DeviceSingleton's selection in onCreateView and read by
	 * the worker threads that query and send settings.
	 */
	Device device;
	/**
	 * Created only when the camera is available; its single task runs once with no delay.
	 */
	private Timer queryFenceTimer = null;
	/**
	 * Host activity, set in onAttach and cleared in onDetach; the query thread posts to the UI
	 * only while it is non-null.
	 */
	private Activity activity = null;
	private TextView narrowLeft,narrowRight,mediumLeft,mediumRight,largeLeft,largeRight,toleranceLeft,toleranceRight;
	private LinearLayout fenceNarrow,fenceMedium,fenceLarge,fenceTolerance;
	private Button buttonSave;
	/**
	 * The query reply split on commas, written on the worker thread and read by the runnable it
	 * posts to the UI thread. Indexes 0 and 1 carry a three-character prefix and indexes 2 to 5 a
	 * two-character one, which the substring calls drop.
	 */
	String[] fenceStringsValue;
	/**
	 * Six-field string toggle,sensitivity,narrow,medium,large,tolerance built by the save button,
	 * then stored and read by the send thread.
	 */
	String fenceValues;
	Editor editor;
	/**
	 * Name of the preferences file holding "fence_value" and "units".
	 */
	public String MyPREFERENCES = "MyPrefs" ;
	/**
	 * Current values in meters as decimal strings, saved in this order after toggle and
	 * sensitivity. fenceToggleValue is never reassigned in this class, so saved strings start with
	 * "1"; fenceSensivityValue stays "1" unless a valid query reply replaces it.
	 */
	String fenceNarrowVlaue,fenceMediumVlaue,fenceLargeVlaue,fenceToleranceValue,fenceSensivityValue="1",fenceToggleValue="1";
	private String fenceNotificationValue = "0";
	/**
	 * Row labels; initViews uses indexes 2 to 5 for the four distance rows.
	 */
	String []fenceSettings = { "Fence Notification", "Fence Sensitivity",
			"Narrow", "Medium", "Large", "Tolerance" };
	/**
	 * The MyPREFERENCES file, assigned in initViews; the dialogs, the query's UI runnable and the
	 * save button read "units" from it, and save writes through it.
	 */
	SharedPreferences values;
	/**
	 * Reply distances converted to feet, kept only so they can be truncated for the labels.
	 */
	double narrow,medium,large,tolerance;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_petcam_fence_settings,
				container, false);
		// Must come before any label is set below, since the label fields stay null until it runs.
		initResources();
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);
		// A local array, distinct from the fenceValues string field that save builds. The default
		// puts each distance at the low end of its slider range (narrow 50, medium 101, large 301,
		// tolerance 10). Indexes 2 to 5 need at least six fields, which both the default and the
		// string the save button writes have.
		String[] fenceValues = sharedPreferences.getString("fence_value",
				"0,0,50,101,301,10").split(",");
		// Shown in the units chosen ("units" "1": feet).
		boolean feet = sharedPreferences.getString("units", "0").equals("1");
		narrowRight.setText(shownDistance(fenceValues[2], feet));
		mediumRight.setText(shownDistance(fenceValues[3], feet));
		largeRight.setText(shownDistance(fenceValues[4], feet));
		toleranceRight.setText(shownDistance(fenceValues[5], feet));

		if (savedInstanceState != null) {
			// A registration id in the saved state bundle, if present, is looked up and made the
			// selection so the check below finds it.
			String regId = savedInstanceState.getString("regId");
			if (regId != null) {
				device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
				if (device != null)
					DeviceSingleton.INSTANCE$.setSelectedDevice(device);

			}
		}

		if (DeviceSingleton.INSTANCE$.getSelectedDevice() != null)
			device = DeviceSingleton.INSTANCE$.getSelectedDevice();
		else {
			((MainActivity) getActivity()).switchToDeviceList();
			// Without a selected device the screen hands off to the device list and returns before
			// initViews, so the rows and save button get no listeners.
			return view;
		}

		// When the camera is reachable, the distances arrive asynchronously from it. The last
		// saved values seed the fields that the save button sends, for when it is not or gives
		// no valid reply.
		if (device.getProfile().isAvailable()) {
			queryFenceTimer = new Timer();
			// The task runs on the timer's thread at once; queryFenceSettings then starts a
			// further thread for the request itself.
			queryFenceTimer.schedule(new QueryTemperatureTask(), 0);
		}
		// Seeded after scheduling, yet the reply still wins: its UI update is posted to the main
		// thread, which is busy in this method until it returns.
		fenceNarrowVlaue = fenceValues[2];
		fenceMediumVlaue = fenceValues[3];
		fenceLargeVlaue = fenceValues[4];
		fenceToleranceValue = fenceValues[5];
		// initViews assigns values, which the query's UI runnable reads; since it runs in this
		// same call, values is set before any posted update executes.
		initViews();
		return view;
	}

	/** A distance in meters as labelled: in meters, or in feet truncated as the camera's are. */
	private static String shownDistance(String meters, boolean feet) {
		// With feet, "50" gives 50 × 3.28084 = 164.042, shown as "164ft"; otherwise "50m". A
		// non-numeric field makes parseDouble throw.
		return feet ? (int) (Double.parseDouble(meters) * 3.28084) + "ft" : meters + "m";
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so the worker thread can check whether the fragment is still attached before
		// posting to the UI.
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a reply arriving after detach posts nothing.
		this.activity = null;
	}

	/**
	 * Runs queryFenceSettings once on the timer thread.
	 */
	private class QueryTemperatureTask extends TimerTask {
		@Override
		public void run() {
			queryFenceSettings();
		}
	}

	/**
	 * Sends get_fence_settings on a new thread and, on a well-formed reply, posts an update of the
	 * labels and value fields to the UI thread. Local cameras are reached over HTTP on port 8080
	 * of their local IP; others go through UDTRequestSendRecvTask with the portal token from
	 * "MBP_SETTINGS". With no token, or a reply that fails the pattern, nothing on screen changes.
	 */
	private void queryFenceSettings() {

		Runnable runn = new Runnable() {

			@Override
			public void run() {
				if (device != null) {
					String res = null;
					String cmd = "get_fence_settings";
					PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
					// Picks the transport: direct HTTP when the camera is on the local network,
					// the token-based request otherwise.
					if (PetcamPlayer.isInLocal(device)) {
						String device_address_port = device.getProfile()
								.getDeviceLocation().getLocalIp()
								+ ":8080";
						if (device.getProfile().getDeviceLocation()
								.getLocalPort1() != null)
							Log.v("PORTTEST", device.getProfile()
									.getDeviceLocation().getLocalPort1());

						res = PetCamDeviceCommunicator
								.webrequest(String.format("%1$s%2$s%3$s%4$s",
										"http://", device_address_port,
										"/?action=command&command=",
										cmd));
					} else {
						// The non-local request takes the query string alone, without host,
						// starting with action=command.
						cmd = "action=command&command=" + cmd;
						SharedPreferences sharedPref = getActivity()
								.getSharedPreferences("MBP_SETTINGS",
										Context.MODE_PRIVATE);
						String saved_token = sharedPref.getString(
								"string_PortalToken", null);
						// Without a saved portal token no request is sent and res stays null,
						// which the check below treats like a bad reply.
						if (saved_token != null) {
							res = UDTRequestSendRecvTask
									.sendRequest_via_stun2(saved_token, device
											.getProfile().getRegistrationId(),
											cmd);
						}
					}
					// Only a reply of at least six fields, the first two of three or more
					// characters and the rest of two or more, is parsed (not the camera's
					// failure value -1).
					if (res != null
							&& res.matches("get_fence_settings: [^,]{3,},[^,]{3,}(,[^,]{2,}){4}.*")) {
						// Drops the 18-character command name plus the colon and space, 20
						// characters in all, leaving only the comma list.
						res = res.substring("get_fence_settings".length() + 2);
						Log.d("Fence Settings", res);
						fenceStringsValue = res.split(",");

						// Logging only; the pattern guarantees each field is long enough for these
						// substrings.
						Log.d("Fence Settings[1]",
								fenceStringsValue[0].substring(3));
						Log.d("Fence Settings[2]",
								fenceStringsValue[1].substring(3));
						Log.d("Fence Settings[3]",
								fenceStringsValue[2].substring(2));
						Log.d("Fence Settings[4]",
								fenceStringsValue[3].substring(2));

						// A null activity means the fragment has detached, and the reply is then
						// dropped.
						if (res != "-1" && activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (fenceStringsValue[0].substring(3)
											.contains("0")) {
									} else
										if (fenceStringsValue[0].substring(3)
											.contains("1")) {
									}
									// The sensitivity, with its prefix removed, is carried
									// unchanged into the next saved string.
									fenceSensivityValue = fenceStringsValue[1]
											.substring(3);
									// Meters are shown as the camera sent them; feet are converted
									// and truncated, so 75 becomes 246.063 and then "246ft".
									if (values.getString("units", "0").equals(
											"0")) {

										narrowRight
												.setText(fenceStringsValue[2]
														.substring(2) + "m");
										mediumRight
												.setText(fenceStringsValue[3]
														.substring(2) + "m");
										largeRight
												.setText(fenceStringsValue[4]
														.substring(2) + "m");
										toleranceRight
												.setText(fenceStringsValue[5]
														.substring(2) + "m");

									} else if (values.getString("units", "0")
											.equals("1")) {
										narrow = Double
												.parseDouble(fenceStringsValue[2]
														.substring(2)) * 3.28084;

										medium = Double
												.parseDouble(fenceStringsValue[3]
														.substring(2)) * 3.28084;
										large = Double
												.parseDouble(fenceStringsValue[4]
														.substring(2)) * 3.28084;
										tolerance = Double
												.parseDouble(fenceStringsValue[5]
														.substring(2)) * 3.28084;

										narrowRight.setText((int) narrow + "ft");
										mediumRight.setText((int) medium + "ft");
										largeRight.setText((int) large + "ft");
										toleranceRight.setText((int) tolerance
												+ "ft");

									}
									
									// Kept in meters whatever the display unit, so the save button
									// always sends meters.
									fenceNarrowVlaue = fenceStringsValue[2]
											.substring(2);
									fenceMediumVlaue = fenceStringsValue[3]
											.substring(2);
									fenceLargeVlaue = fenceStringsValue[4]
											.substring(2);
									fenceToleranceValue = fenceStringsValue[5]
											.substring(2);
								}
							});

						}
					} else {
						if (activity != null) {

							activity.runOnUiThread(new Runnable() {
								public void run() {


								}
							});
						}
					}
				}
			}
		};
		// The request runs on its own thread; only the runnables posted through runOnUiThread
		// touch views.
		Thread worker = new Thread(runn);
		worker.start();
	}




	/**
	 * Each dialog derives its bar's start position by parsing the row's current label, so it
	 * depends on the label formats that onCreateView, the query and the Ok buttons write. Moving
	 * the bar writes the row's value field in meters at once, and Ok copies that value back into
	 * the label in the chosen unit. The save button then reads the four value fields.
	 */
	public void initViews() {
		narrowLeft.setText(fenceSettings[2]);
		mediumLeft.setText(fenceSettings[3]);
		largeLeft.setText(fenceSettings[4]);
		toleranceLeft.setText(fenceSettings[5]);




		// "units": "0" shows meters, "1" shows feet
		values = getActivity().getSharedPreferences(
				MyPREFERENCES, Context.MODE_PRIVATE);


		// Narrow: progress 0 to 50 plus 50 gives 50 to 100 meters.
		fenceNarrow.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				LinearLayout linear= new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle("Narrow");
				final TextView textValue = new TextView(getActivity());
				textValue.setGravity(Gravity.RIGHT);

				textValue.setHeight(50);
				textValue.setPadding(0, 0, 10, 0);
				if(values.getString("units", "0").equals("0")){
					// The label's length decides how many digits to read: "50m" has three
					// characters and two digits, "100m" has four and three.
					if (narrowRight.length()==3) {
						textValue.setText(narrowRight.getText().toString().substring(0, 2)+"m");
					}
					else if (narrowRight.length()==4) {
						textValue.setText(narrowRight.getText().toString().substring(0, 3)+"m");
					}

				}
				else if(values.getString("units", "0").equals("1")){
					// Feet labels in this range have three digits, since 50 m is 164ft and 100 m
					// is 328ft.
					textValue.setText(narrowRight.getText().toString().substring(0, 3)+ "ft");
				}
				final SeekBar seek=new SeekBar(getActivity());
				seek.setMax(50);
				if(values.getString("units", "0").equals("0")){
					if (narrowRight.length()==3) {
						seek.setProgress(Integer.parseInt(narrowRight.getText().toString().substring(0, 2))-50);
					}
					else if(narrowRight.length()==4){
						seek.setProgress(Integer.parseInt(narrowRight.getText().toString().substring(0, 3))-50);
					}
				}
				else if(values.getString("units", "0").equals("1")){
					// Converts back from feet to progress: "246ft" gives 246 / 3.28084 = 74.98,
					// minus 50 is 24.98, truncated to 24.
					if (narrowRight.length()==5) {
						double value = Double.valueOf(narrowRight.getText().toString().substring(0,3));
						double temp = (value/3.28084-50);
						Log.i("FenceLog", "1"+temp);
						seek.setProgress((int) temp);
					}


				}
				linear.addView(textValue);
				linear.addView(seek);
				builder.setView(linear);
				// The listener is attached after setProgress, so opening the dialog does not
				// rewrite fenceNarrowVlaue; only moving the bar does.
				seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The value field changes on every move, before Ok or Cancel is pressed.
						fenceNarrowVlaue = String.valueOf(seek.getProgress()+50);
						if(values.getString("units", "0").equals("0")){
							textValue.setText(String.valueOf(seek.getProgress()+50)+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double value = ((seek.getProgress()+50))*3.28084;
							textValue.setText((int)value+ "ft");
						}
					}
				});

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(values.getString("units", "0").equals("0")){
							// Ok writes the label in the chosen unit, so 75 becomes "75m" or
							// "246ft".
							narrowRight.setText(fenceNarrowVlaue+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							String []s;
							double textValue = Double.valueOf(fenceNarrowVlaue);
							double sample = textValue * 3.28084;
							s = String.valueOf(sample).split("\\."); 
							narrowRight.setText((int)sample+ "ft");
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

				builder.show();
			}
		});




		// Medium: progress 0 to 200 plus 100 gives 100 to 300 meters, but progress 0 is pushed up
		// to 1, so the lowest value is 101, matching the default.
		fenceMedium.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				LinearLayout linear= new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle("Medium");
				final TextView textValue = new TextView(getActivity());
				textValue.setGravity(Gravity.RIGHT);

				textValue.setHeight(50);
				textValue.setPadding(0, 0, 10, 0);
				textValue.setText(mediumRight.getText().toString().substring(0, 3)+ "m");
				if(values.getString("units", "0").equals("0")){
					textValue.setText(mediumRight.getText().toString().substring(0, 3)+ "m");
				}
				else if(values.getString("units", "0").equals("1")){
					textValue.setText(mediumRight.getText().toString().substring(0, 3)+ "ft");
				}
				final SeekBar seek=new SeekBar(getActivity());
				seek.setMax(200);
				if(values.getString("units", "0").equals("0")){
					// Reads the first three characters, so "101m" gives 101 − 100 = 1; every
					// meters label from 101 to 300 has three digits.
					seek.setProgress(Integer.parseInt(mediumRight.getText().toString().substring(0, 3))-100);
				}
				else if(values.getString("units", "0").equals("1")){
					// Feet labels for 100 to 300 m run from 328ft to 984ft, all five characters
					// long. "331ft" gives 331 / 3.28084 = 100.89, minus 100 is 0.89, truncated to
					// 0.
					if (mediumRight.length()==5) {
						double value = Double.valueOf(mediumRight.getText().toString().substring(0,3));
						double temp = (value/3.28084-100 );
						Log.i("FenceLog", "1"+temp);
						seek.setProgress((int) temp);
					}

				}
				linear.addView(textValue);
				linear.addView(seek);
				builder.setView(linear);
				seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// setProgress here fires this listener again with progress 1; both passes
						// then read 1 from the bar, so the value becomes 101.
						if(seek.getProgress() <= 0){
							seek.setProgress(1);
						}
						fenceMediumVlaue = String.valueOf(seek.getProgress()+100);
						if(values.getString("units", "0").equals("0")){
							textValue.setText(String.valueOf(seek.getProgress()+100)+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double value = (seek.getProgress()+100)*3.28084;
							String []s = String.valueOf(value).split("\\."); 
							textValue.setText((int)value + "ft");
						}

					}
				});

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(values.getString("units", "0").equals("0")){
							// Ok copies the chosen meters into the label, converting to feet if
							// that unit is set.
							mediumRight.setText(fenceMediumVlaue+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double textValue = Double.valueOf(fenceMediumVlaue);
							double sample = textValue * 3.28084;
							String []s = String.valueOf(sample).split("\\."); 
							mediumRight.setText((int)sample + "ft");
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

				builder.show();
			}
		});





		// Large: progress 0 to 200 plus 300 gives 300 to 500 meters, with progress 0 pushed to 1
		// so the lowest value is 301.
		fenceLarge.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				LinearLayout linear= new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle("Large");
				final TextView textValue = new TextView(getActivity());
				textValue.setGravity(Gravity.RIGHT);

				textValue.setHeight(50);
				textValue.setPadding(0, 0, 10, 0);
				if(values.getString("units", "0").equals("0")){
					textValue.setText(largeRight.getText().toString().substring(0, 3)+ "m");
				}
				else if(values.getString("units", "0").equals("1")){
					// 301 m is 987ft, five characters, but from 305 m (1000ft) labels have six,
					// hence the two lengths here and below.
					if (largeRight.length()==5) {
						textValue.setText(largeRight.getText().toString().substring(0, 3)+ "ft");
					}
					else if(largeRight.length()==6){
						textValue.setText(largeRight.getText().toString().substring(0, 4)+ "ft");
					}

				}
				final SeekBar seek=new SeekBar(getActivity());
				seek.setMax(200);
				if(values.getString("units", "0").equals("0")){
					// Meters labels from 301 to 500 all have three digits, read as the first three
					// characters.
					seek.setProgress(Integer.parseInt(largeRight.getText().toString().substring(0, 3))-300);
					Log.i("FenceLog3333", largeRight.getText().toString().substring(0, 3));
				}
				else if(values.getString("units", "0").equals("1")){
					if (largeRight.length()==5) {
						double value = Double.valueOf(largeRight.getText().toString().substring(0,3));
						double temp = (value/3.28084-300 );
						Log.i("FenceLog", "1"+temp);
						seek.setProgress((int) temp);
					}
					else if(largeRight.length()==6){
						// "1312ft" gives 1312 / 3.28084 = 399.9, minus 300 is 99.9, truncated to
						// 99.
						double value = Double.valueOf(largeRight.getText().toString().substring(0,4));
						double temp = (value/3.28084-300 );
						Log.i("FenceLog", "1"+temp);
						seek.setProgress((int) temp);
					}
				}

				linear.addView(textValue);
				linear.addView(seek);
				builder.setView(linear);
				seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The same clamp as for medium, giving a lowest value of 301.
						if(seek.getProgress() <= 0){
							seek.setProgress(1);
						}
						fenceLargeVlaue = String.valueOf(seek.getProgress()+300);
						if(values.getString("units", "0").equals("0")){
							textValue.setText(String.valueOf(seek.getProgress()+300)+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double value = (seek.getProgress()+300)*3.28084;
							String []s = String.valueOf(value).split(".");
							textValue.setText((int)value + "ft");
						}

					}
				});

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(values.getString("units", "0").equals("0")){
							largeRight.setText(fenceLargeVlaue+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double textValue = Double.valueOf(fenceLargeVlaue);
							double sample = textValue * 3.28084;
							String []s = String.valueOf(sample).split(".");
							largeRight.setText((int)sample + "ft");
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

				builder.show();
			}
		});





		// Tolerance: the bar runs 0 to 50. Progress up to 10 maps to progress plus 10, and above
		// 10 to the progress itself, so progress 5 gives 15, progress 10 gives 20 and progress 11
		// gives 11.
		fenceTolerance.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				LinearLayout linear= new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);
				builder.setTitle("Tolerance");
				final TextView textValue = new TextView(getActivity());
				textValue.setGravity(Gravity.RIGHT);

				textValue.setHeight(50);
				textValue.setPadding(0, 0, 10, 0);
				if(values.getString("units", "0").equals("0")){
					// A two-digit meters label such as "10m" has three characters and a one-digit
					// one two; the whole label, unit included, is shown.
					if (toleranceRight.length()==3) {
						textValue.setText(toleranceRight.getText().toString().substring(0, 3));
					}
					else if(toleranceRight.length()==2){
						textValue.setText(toleranceRight.getText().toString().substring(0, 2));
					}
				}
				else if(values.getString("units", "0").equals("1")){
					textValue.setText(toleranceRight.getText().toString().substring(0, 3));
				}
				final SeekBar seek=new SeekBar(getActivity());
				seek.setMax(50);
				if(values.getString("units", "0").equals("0")){
					if (toleranceRight.length()==3) {
						// A label value of 10 or less starts the bar at 0, which reads as 10; a
						// larger one becomes the progress directly, so "25m" gives 25.
						if (Integer.parseInt(toleranceRight.getText().toString().substring(0, 2)) <= 10)
							seek.setProgress(0);
						else
							seek.setProgress(Integer.parseInt(toleranceRight.getText().toString().substring(0, 2)));
					}
					else if(toleranceRight.length()==2){
						if (Integer.parseInt(toleranceRight.getText().toString().substring(0, 1)) <= 10)
							seek.setProgress(0);
						else
							seek.setProgress(Integer.parseInt(toleranceRight.getText().toString().substring(0, 1)));
					}
				}
				else if(values.getString("units", "0").equals("1")){
					// Only the first two characters are read back from feet, so "32ft" gives 32 /
					// 3.28084 = 9.75, truncated to 9.
					double value = Double.valueOf(toleranceRight.getText().toString().substring(0,2));
					double temp = (value/3.28084);
					Log.i("FenceLog", "1"+temp);
					seek.setProgress((int) temp);

				}
				linear.addView(textValue);
				linear.addView(seek);
				builder.setView(linear);
				seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Applies the same mapping as the dialog's description above, so the
						// stored tolerance is never below 10.
						if(seek.getProgress() <= 10){
							fenceToleranceValue = String.valueOf(seek.getProgress()+10);
						}
						else{
							fenceToleranceValue = String.valueOf(seek.getProgress());
						}
						if(values.getString("units", "0").equals("0")){
							if(seek.getProgress() <= 10)
								textValue.setText(String.valueOf(seek.getProgress()+10)+ "m");
							else
								textValue.setText(String.valueOf(seek.getProgress())+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double value;
							if(seek.getProgress() <= 10)
								value = (seek.getProgress()+10)*3.28084;
							else
								value = (seek.getProgress())*3.28084;
							String []s = String.valueOf(value).split("\\."); 
							textValue.setText((int)value + "ft");
						}
					}
				});

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(values.getString("units", "0").equals("0")){
							// Ok copies the chosen meters into the label, converting to feet if
							// that unit is set.
							toleranceRight.setText(fenceToleranceValue+ "m");
						}
						else if(values.getString("units", "0").equals("1")){
							double textValue = Double.valueOf(fenceToleranceValue);
							double sample = textValue * 3.28084;
							String []s = String.valueOf(sample).split("\\."); 
							toleranceRight.setText((int)sample + "ft");
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

				builder.show();
			}
		});

		// Stores the string under "fence_value", the key onCreateView reads back, and shows the
		// confirmation before any send, whatever the camera later does with it.
		buttonSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// For instance "1,1,75,150,400,20": toggle, sensitivity, then narrow, medium,
				// large and tolerance in meters.
				fenceValues = fenceToggleValue+","+fenceSensivityValue+","+fenceNarrowVlaue+","+
						fenceMediumVlaue+","+fenceLargeVlaue+","+fenceToleranceValue ;

				editor = values.edit();
				editor.putString("fence_value",fenceValues).apply();
				editor.commit();




				AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
				LinearLayout linear= new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);
				builder.setMessage("Save Successful");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();

				// When the camera is not available the values are only stored locally.
				if (device.getProfile().isAvailable()) {

					Runnable runn = new Runnable() {

						@Override
						public void run() {
							if (device != null) {

								String cmd = "set_fence_settings";
								PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
								if (PetcamPlayer.isInLocal(device)) {
									String device_address_port = device
											.getProfile().getDeviceLocation()
											.getLocalIp()
											+ ":8080";
									if (device.getProfile()
											.getDeviceLocation()
											.getLocalPort1() != null)
										Log.v("PORTTEST", device.getProfile()
												.getDeviceLocation()
												.getLocalPort1());

									// The six-field string goes after "&value="; the reply is only
									// logged.
									String res = PetCamDeviceCommunicator
											.webrequest(String.format(
													"%1$s%2$s%3$s%4$s%5$s",
													"http://",
													device_address_port,
													"/?action=command&command=",
													cmd,
													"&value="
															+ fenceValues));
									Log.i("FenceLog", String.valueOf(res));
								} else {
									// The non-local request carries the same query string, without
									// host.
									cmd = "action=command&command="
											+ cmd
											+ "&value="
											+ fenceValues;
									SharedPreferences sharedPref = getActivity()
											.getSharedPreferences(
													"MBP_SETTINGS",
													Context.MODE_PRIVATE);
									String saved_token = sharedPref
											.getString(
													"string_PortalToken",
													null);
									if (saved_token != null) {
										Log.d("Fence Settings",
												"2");
										// The return value is not read; the log lines before and
										// after mark the call's start and end.
										UDTRequestSendRecvTask
										.sendRequest_via_stun2(
												saved_token,
												device.getProfile()
												.getRegistrationId(),
												cmd);
										Log.d("Fence Settings",
												"3");
									}
								}
							}
						}

					};
					Thread worker = new Thread(runn);
					worker.start();


				}

			}});

	}


	/**
	 * Needs the layout already inflated into view and must run before initViews or any setText on
	 * these fields.
	 */
	public void initResources() {

		narrowLeft = (TextView) view

				.findViewById(R.id.petcamFenceSettings_narrowLeft);
		narrowRight = (TextView) view

				.findViewById(R.id.petcamFenceSettings_narrowRight);
		mediumLeft = (TextView) view

				.findViewById(R.id.petcamFenceSettings_mediumLeft);
		mediumRight = (TextView) view

				.findViewById(R.id.petcamFenceSettings_mediumRight);
		largeLeft = (TextView) view

				.findViewById(R.id.petcamFenceSettings_largeLeft);
		largeRight = (TextView) view

				.findViewById(R.id.petcamFenceSettings_largeRight);
		toleranceLeft = (TextView) view

				.findViewById(R.id.petcamFenceSettings_toleranceLeft);
		toleranceRight = (TextView) view

				.findViewById(R.id.petcamFenceSettings_toleranceRight);
		buttonSave = (Button)view
				.findViewById(R.id.petcamFenceSettings_buttonSave);
		fenceNarrow = (LinearLayout)view
				.findViewById(R.id.petcamFenceSettings_narrow);
		fenceMedium = (LinearLayout)view
				.findViewById(R.id.petcamFenceSettings_medium);
		fenceLarge = (LinearLayout)view
				.findViewById(R.id.petcamFenceSettings_large);
		fenceTolerance = (LinearLayout)view
				.findViewById(R.id.petcamFenceSettings_tolerance);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Consumes action_settings without acting on it; other items go to the superclass.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
