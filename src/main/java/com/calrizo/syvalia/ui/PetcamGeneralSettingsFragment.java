/*
 * Shows a settings screen with rows for clock, recording time-out, units and email. onCreateView
 * inflates the layout and opens the "MyPrefs" store; initResources then looks up the widgets, and
 * initViews fills them from stored values and wires the listeners, so the three must run in that
 * order. The time-out dialog changes only the on-screen label. Save writes that label text and
 * both toggle states to "MyPrefs" as strings. The email is read from a separate "MBP_SETTINGS"
 * store and is only displayed.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.jalbebex.petcam.R;

public class PetcamGeneralSettingsFragment extends PreferenceFragment{
	private Button save;
	private TextView clockLeft,recordingLeft,unitsLeft,emailLeft;
	private TextView recordingRight,emailRight;
	private ToggleButton clockRight,unitsRight;

	private LinearLayout clockLayout,recordingLayout,unitsLayout,emailLayout;

	private View view;

	/**
	 * Minute count taken from the stored time-out and then from the seek bar; Save writes
	 * recordingRight's text, not this field.
	 */
	int recordingValue;
	PreferenceCategory profileCategory = null;
	private Activity activity = null;
	/**
	 * Name of the store holding the "record", "clock" and "units" keys that initViews reads and
	 * Save writes.
	 */
	public String MyPREFERENCES = "MyPrefs" ;
	SharedPreferences values;

	private SharedPreferences mSharedPrefs;
	final PreferenceCategory notificationCategory = (PreferenceCategory) findPreference("pref_notification_category");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_petcam_general_settings, container, false);
		// values must be set before initViews, which reads every stored setting from it.
		values=getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		initResources();
		initViews();
		return view;
	}
	public void initResources(){
		clockLeft = (TextView) view.findViewById(R.id.petcamGeneralSettings_clockLeft);
		clockRight = (ToggleButton) view.findViewById(R.id.petcamSettins_clockRight);
		recordingLeft = (TextView) view.findViewById(R.id.petcamGeneralSettings_recordingLeft);
		recordingRight = (TextView) view.findViewById(R.id.petcamGeneralSettings_recordingRight);
		unitsLeft = (TextView) view.findViewById(R.id.petcamGeneralSettings_unitsLeft);
		unitsRight = (ToggleButton) view.findViewById(R.id.petcamSettins_units_Right);
		emailLeft = (TextView) view.findViewById(R.id.petcamGeneralSettings_emailLeft);
		emailRight = (TextView) view.findViewById(R.id.petcamGeneralSettings_emailRight);
		save = (Button) view.findViewById(R.id.buttonSave);
		clockLayout=(LinearLayout) view.findViewById(R.id.petcamGeneralSettings_clockLayout);
		recordingLayout=(LinearLayout) view.findViewById(R.id.petcamGeneralSettings_recordingLayout);
		unitsLayout=(LinearLayout) view.findViewById(R.id.petcamGeneralSettings_unitsLayout);
		emailLayout=(LinearLayout) view.findViewById(R.id.petcamGeneralSettings_emailLayout);

	}

	public void initViews(){
		PreferenceCategory category = (PreferenceCategory) findPreference("pref_notification_category");
		mSharedPrefs = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
		profileCategory = (PreferenceCategory) findPreference("pref_profile_category");
		String ourUserEmail = mSharedPrefs.getString("string_PortalUsr" , "");
		Log.i("Alden",ourUserEmail);
		final String[] genSettings={"Clock","Time Out (Recording)","Time Out (Viewing)","Units","Email"};
		clockLeft.setText(genSettings[0]);
		recordingLeft.setText(genSettings[1]);
		unitsLeft.setText(genSettings[3]);
		emailLeft.setText(genSettings[4]);

		emailRight.setText(ourUserEmail);
		// A missing "record" key shows "1min" in the row.
		String record=values.getString("record", "1min");
		String clock=values.getString("clock", "0");
		String units=values.getString("units", "0");

		recordingRight.setText(record);
		// Only the first character is parsed as minutes, so "3min" gives 3. This holds because the
		// dialog keeps values at 1 to 5, but a two-digit value such as "10min" would give 1.
		recordingValue=Integer.parseInt(values.getString("record", "1m").substring(0, 1));
		// A stored value other than "0" or "1" leaves the toggle in its layout state; the same
		// holds for units below.
		if(clock.equals("0")){
			clockRight.setChecked(false);
		}
		else if(clock.equals("1")){
			clockRight.setChecked(true);
		}


		if(units.equals("0")){
			unitsRight.setChecked(false);
		}
		else if(units.equals("1")){
			unitsRight.setChecked(true);
		}
		recordingLayout.setOnClickListener (new View.OnClickListener()     {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				final LinearLayout linear=new LinearLayout(getActivity());
				linear.setOrientation(LinearLayout.VERTICAL);

				builder.setTitle("Time Out (Recording)");
				final TextView textValue= new TextView(getActivity());

				textValue.setGravity(Gravity.RIGHT);
				textValue.setHeight(50);
				textValue.setPadding(0, 0, 10, 0);
				// Like the stored value, the current minutes come from the label's first
				// character, so a row showing "4min" opens the dialog at "4min".
				textValue.setText(recordingRight.getText().toString().substring(0, 1)+"min");
				final SeekBar seek=new SeekBar(getActivity());
				seek.setMax(4);
				// Progress is minutes minus one, so "4min" starts the bar at 3, inside the 0..4
				// range set above.
				seek.setProgress(Integer.parseInt(recordingRight.getText().toString().substring(0, 1))-1);

				linear.addView(textValue);
				linear.addView(seek);
				builder.setView(linear);
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// seek bar range 0..4 maps to 1..5 minutes
						recordingValue=seek.getProgress()+1;
						textValue.setText(String.valueOf(seek.getProgress()+1)+"min");

					}
				});

				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The value the bar shows, also when it was not moved since the dialog
						// opened.
						String value = String.valueOf(seek.getProgress()+1);


							// Only the row label changes here; leaving the screen without pressing
							// Save keeps the previously stored value.
							recordingRight.setText(value+"min");


						}
				});
				// Cancel leaves the label as it was, even if the bar was moved.
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						//Do nothing, but close the dialog
					}
				});

				builder.show();

			}
		});
		save.setOnClickListener(new View.OnClickListener()     {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				 LinearLayout linear=new LinearLayout(getActivity());
					linear.setOrientation(LinearLayout.VERTICAL);
					// The success message is shown before the values below are written.
					builder.setMessage("Save Successful");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.show();
					SharedPreferences.Editor editor=values.edit();
					// Stores the label text itself, for example "3min", which initViews later
					// shows as-is and parses by its first character.
					editor.putString("record", recordingRight.getText().toString());
					// A checked toggle is stored as "1" and an unchecked one as "0", the two
					// values initViews maps back to toggle states.
					if(clockRight.isChecked()==true){
						editor.putString("clock","1");
					}
					else{
						editor.putString("clock","0");
					}
					if(unitsRight.isChecked()==true){
						editor.putString("units", "1");
					}
					else{
						editor.putString("units","0");
					}
					// commit writes the changes synchronously before the click handler returns.
					editor.commit();
				}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings menu item is consumed with no further action; every other item goes to the
		// superclass.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

}
