/*
 * Shows the camera's melodies as a list, lets the user start or stop one, and keeps the list in
 * step with what the camera reports. onStart builds the list, then starts a background query of
 * the current melody. When the reply parses, the list is rebuilt on the UI thread. Taps on a row
 * or its icon flip the shared status array and currentMelodyIndx, restyle the rows, and start a
 * background send of the matching command. setDevice has to run before the list is built, because
 * building it reads the chosen device's registration id.
 */
package com.syvalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.AnalyticsController;
import com.jalbebex.registration.PublicDefine;
import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;

public class MelodyFragment extends Fragment {

	/**
	 * Device whose local availability decides which transport melody commands use; its profile
	 * supplies the address and registration id.
	 */
	private Device selected_channel = null;
	private String device_ip = null;
	/**
	 * Stays -1 until setDevice runs, then holds the parsed local port or 80.
	 */
	private int device_port = -1;
	
	/**
	 * Zero-based list row shown as playing, or -1 when none; written both on the UI thread and by
	 * the query thread.
	 */
	private int currentMelodyIndx = -1;
	/**
	 * Cleared as soon as the user taps a melody, so a status reply still in flight cannot replace
	 * the user's choice; set again on each start.
	 */
	private boolean shouldUpdateMelody = true;
	private BaseAdapter melodyAdapter = null;
	/**
	 * One flag per list row, true only for the playing row; replaced each time setupMelody creates
	 * a new adapter.
	 */
	private boolean status[];
	/**
	 * Held between onAttach and onDetach; background threads check it for null before reading
	 * preferences or posting to the UI thread.
	 */
	private Activity mActivity = null;
	private String http_pass;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.melody_fragment, container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mActivity = activity;
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    mActivity = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Rebuilds the credential string that every local HTTP request sends with the fixed user
		// name.
		http_pass = String.format("%s:%s", "camera", "000000");
		
		shouldUpdateMelody = true;
		setupMelody();
		// The list is first built from the last known index, then rebuilt if the camera's reply
		// parses.
		queryMelodyStatus();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public int getCurrentMelodyIdx(){
		return currentMelodyIndx;
	}
	
	public void setCurrentMelodyIdx(int current_melody_idx){
		currentMelodyIndx = current_melody_idx;
	}
	
	/**
	 * Caches the local IP and port for the HTTP path; a null device leaves the earlier values in
	 * place.
	 */
	public void setDevice(Device s_channel){
		selected_channel = s_channel;
		if(selected_channel != null){
			device_ip = selected_channel.getProfile().getDeviceLocation().getLocalIp();

			String localport = selected_channel.getProfile().getDeviceLocation().getLocalPort1();
			// A missing or empty port falls back to 80; a non-numeric one throws
			// NumberFormatException out of this method.
			device_port = (localport != null && !localport.isEmpty()) ? Integer
					.parseInt(localport) : 80;
		}
	}
	
	// Send Command to CAMERA to change the melody
	private void sendMelodyCmd(final int position) {
		// Runs on its own thread because both transports block until a reply. A position of -1
		// maps to melodystop; any other position p maps to melody followed by p+1, so list row 2
		// sends melody3.
		Thread urlteThread = new Thread() {
			public void run() {
				boolean send_via_udt = false;
				// A device not reachable on the local network is addressed through the relay with
				// the stored portal token and registration id; otherwise the command goes straight
				// to the camera over HTTP.
				if(selected_channel != null && !selected_channel.isAvailableLocally()){
					send_via_udt = true;
				}
				
				if(send_via_udt == true){
					if(mActivity != null){
						if(position + 1 == 0)
						{
							String melody_cmd = "melodystop";
							melody_cmd = "action=command&" + "command=" + melody_cmd;
							
							SharedPreferences settings = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
							String acc_token = settings.getString("string_PortalToken", null);
							// Without a stored token nothing is sent.
							if(acc_token != null){
								UDTRequestSendRecvTask.sendRequest_via_stun2(acc_token,selected_channel.getProfile().getRegistrationId(),melody_cmd);
							}
						}
						else
						{
							// Send STUN command to set the corresponding Melody
							String melody_cmd = String.format("%1$s%2$s", "melody", position + 1);
							melody_cmd = "action=command&" + "command=" + melody_cmd;
							
							SharedPreferences settings = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
							String acc_token = settings.getString("string_PortalToken", null);
							if(acc_token != null){
								UDTRequestSendRecvTask.sendRequest_via_stun2(acc_token,selected_channel.getProfile().getRegistrationId(),melody_cmd);
							}
						}
					}
				} else {
					if(device_ip != null){
						String device_address_port = device_ip + ":" + device_port;
						
						// Built for every position, then replaced with the stop URL when position
						// is -1.
						String http_addr = String.format("%1$s%2$s%3$s%4$d", "http://", device_address_port, "/?action=command&command=melody", position + 1);
						if(position + 1 == 0)
						{
							http_addr = String.format("%1$s%2$s%3$s%4$s","http://",device_address_port,"/?action=command&command=","melodystop");
							HTTPRequestSendRecvTask.sendRequest_block_for_response(http_addr,"camera",http_pass);
						}
						else
						{
							HTTPRequestSendRecvTask.sendRequest_block_for_response(http_addr,"camera",http_pass);
						}
					}
				}
			}
		};
		urlteThread.start();
	}
	
	/**
	 * Resets every other flagged row to the play icon and normal text. Rows scrolled off screen
	 * have no child view, so only their flag changes; getView restores their look from
	 * currentMelodyIndx when they scroll back.
	 */
	public void clearOtherItems(int melodyIdx) {
		
		for (int i = 0; i < melodyAdapter.getCount(); i++) {
			if ( i != melodyIdx) {
				if (status[i] == true) {
					status[i] = false;
					
					ListView melodies = (ListView) getView().findViewById(R.id.melodyList);
					// Child views are numbered from the first visible row, so the list position is
					// offset by getFirstVisiblePosition.
					LinearLayout line = (LinearLayout) melodies.getChildAt(i - melodies.getFirstVisiblePosition());
					if(line != null){
						ImageView imgPlay = (ImageView) line.findViewById(R.id.imgMelody);
						TextView tvitem = (TextView) line.findViewById(R.id.melodyItem);
						
						imgPlay.setImageResource(R.drawable.camera_action_play);
						tvitem.setTypeface(null, Typeface.NORMAL);
					}
				}
			}
		}
		
	}
	
	// Background thread: query the current melody and reload the list
	private void queryMelodyStatus() {

		Thread urlteThread = new Thread() {

			public void run() {

				boolean send_via_udt = false;
				if(selected_channel != null && !selected_channel.isAvailableLocally()){
					send_via_udt = true;
				}
				
				// Get the current status of Melody
				String valid_response = null;
				// Uses the same route choice as sendMelodyCmd. With no token the reply stays null,
				// and with no local IP the thread returns; in both cases the list is left
				// untouched.
				if(send_via_udt == true){
					String melody_status_cmd = "value_melody";
					melody_status_cmd = "action=command&" + "command=" + melody_status_cmd;
					
					if(mActivity != null){
						SharedPreferences settings = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
						String acc_token = settings.getString("string_PortalToken", null);
						if(acc_token != null){
							valid_response = UDTRequestSendRecvTask.sendRequest_via_stun2(acc_token,selected_channel.getProfile().getRegistrationId(),melody_status_cmd);
						}
					}
				} else {
					if(device_ip == null){						
						return;
					}
					
					String device_address_port = device_ip + ":" + device_port;
					String melodyUrl = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", "value_melody");
					
					valid_response = HTTPRequestSendRecvTask.sendRequest_block_for_response(melodyUrl,"camera",http_pass);
				}
				
				
				// Skipped once the user has tapped a row since onStart, so the tap wins over a
				// late reply.
				if(shouldUpdateMelody)
				{
					if(valid_response != null && valid_response.startsWith("value_melody")) {
						// Drops the name and the two characters after it, then parses the rest; a
						// remainder that is not a number is ignored by the catch below.
						valid_response = valid_response.substring("value_melody".length() + 2);
	
						try {
							currentMelodyIndx = Integer.parseInt(valid_response);
	
							// Convert the camera's 1-based melody number to a list index
							if ((currentMelodyIndx >= 0)&&(currentMelodyIndx <= 6))
							{
								currentMelodyIndx--;
							}

							if(mActivity != null){
								// The rebuild is posted to the UI thread because views may only be
								// touched there.
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										setupMelody();
									}
								});
							}
	
						} catch (NumberFormatException e) {
	
						}
					}
				}
			}
		};
		urlteThread.start();

	}
	
	/**
	 * Replaces the adapter on every call, which also rebuilds the status array from
	 * currentMelodyIndx. Returns early while the fragment has no view or the list is not found.
	 */
	private void setupMelody() {
		
		if(getView() == null){
			return;
		}
		
		final ListView melodies = (ListView) getView().findViewById(R.id.melodyList);
		if(melodies == null){
			return;
		}
		
		// Set background image and transparency scale
		int orientation = getResources().getConfiguration().orientation;
		// In landscape the list gets a background drawn at alpha 153 out of 255, about 60 percent
		// opaque.
		if ((orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE ){
			melodies.setBackgroundResource(R.drawable.background);
			melodies.getBackground().setAlpha(153);  // Background alpha from 0 to 255
		}
		melodies.setSelection(currentMelodyIndx);
		
		melodyAdapter = new BaseAdapter() {
			// Filled once when the adapter is created, which is also when status is reset.
			final String melodyItems[] = getMelodyItems();
			
			private String[] getMelodyItems() {
				String[] items = getResources().getStringArray(R.array.CameraMenuActivity_melody_items_2);
				
				// Devices whose registration id maps to model 0036 get the second melody set.
				if(PublicDefine.getModelIdFromRegId(selected_channel.getProfile().getRegistrationId()).equalsIgnoreCase("0036"))
				{
					items = getResources().getStringArray(R.array.CameraMenuActivity_melody_items_3);
				}
				
				if(items != null){
					status = new boolean[items.length];
					for (int i = 0; i < items.length; i++) {
						status[i] = false;
					}
					if(currentMelodyIndx >= 0 && currentMelodyIndx < items.length){
						status[currentMelodyIndx] = true;
					}
				}
				return items;
			}

			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				LinearLayout line = null;
				// A new row is inflated only when there is none to reuse.
				if (convertView == null && mActivity != null) {
					LayoutInflater inflater = (LayoutInflater) mActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					line = (LinearLayout) inflater.inflate(R.layout.bb_melody_list_item, null);
				} else {
					line = (LinearLayout) convertView;
				}
				final int melodyIdx = position;
				final ImageView ind = (ImageView) line.findViewById(R.id.imgMelody);
				
				final TextView txt = (TextView) line.findViewById(R.id.melodyItem);
				txt.setText((String)getItem(position));
				txt.setTypeface(null, Typeface.NORMAL);
				
				if(ind != null){
					// Icon and bold text follow currentMelodyIndx rather than status, so recycled
					// rows show the right state after scrolling.
					if (position == currentMelodyIndx) {
						// melody still playing it is Pause icon
						ind.setImageResource(R.drawable.camera_action_pause);
					} else {
						// melody no sound , it is Play icon
						ind.setImageResource(R.drawable.camera_action_play);
					}
					
					// Tapping the icon does the same toggle as tapping the row, including clearing
					// the other rows and the update flag, but sends no analytics event.
					ind.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shouldUpdateMelody = false;
							clearOtherItems(melodyIdx);
		
							if (status[melodyIdx] == false) {
								currentMelodyIndx = melodyIdx;
								// Change the style of the line of text
								txt.setTypeface(null, Typeface.BOLD);
								status[melodyIdx] = true;
								sendMelodyCmd(melodyIdx);
		
								// Change the image of the indicator
								ind.setImageResource(R.drawable.camera_action_pause);
		
							} else {
								
								currentMelodyIndx = -1;
								txt.setTypeface(null, Typeface.NORMAL);
								status[melodyIdx] = false;
								// Sending -1 makes sendMelodyCmd issue the stop command.
								sendMelodyCmd(-1);
		
								// Change the image of the indicator
								ind.setImageResource(R.drawable.camera_action_play);
							}
		
							melodies.invalidate();
						}
					});
				}

				if (position == currentMelodyIndx) {
					txt.setTypeface(null, Typeface.BOLD);
				} else {
					txt.setTypeface(null, Typeface.NORMAL);
				}
				
				return line;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return melodyItems[position];
			}

			@Override
			public int getCount() {
				return melodyItems.length;
			}

		};
		
		melodies.setAdapter(melodyAdapter);
		// A tap on an idle row makes it the only playing row and sends its melody; a tap on the
		// playing row stops it and resets the index to -1.
		melodies.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				shouldUpdateMelody = false;
				clearOtherItems(position);
		
				// Same visible-row offset as in clearOtherItems.
				LinearLayout line = (LinearLayout) melodies.getChildAt(position - melodies.getFirstVisiblePosition());
				TextView tvitem = (TextView) line.findViewById(R.id.melodyItem);
				ImageView imgPlay = (ImageView) line.findViewById(R.id.imgMelody);
				
				// Exceptions from the toggle are caught and dropped; the list is still invalidated
				// afterwards.
				try {
					if (status[position] == false) {
						
						// Reports the one-based melody number, so row 0 is logged as Melody 1.
						AnalyticsController.getInstance().trackEvent("Melody selected", "Selected melody", "Melody " + String.valueOf(position + 1));
						currentMelodyIndx = position;
						// Change the style of the line of text
						tvitem.setTypeface(null, Typeface.BOLD);
						status[position] = true;
						sendMelodyCmd(position);
		
						// Change the image of the indicator
						imgPlay.setImageResource(R.drawable.camera_action_pause);
		
					} else {
						
						currentMelodyIndx = -1;
						tvitem.setTypeface(null, Typeface.NORMAL);
						status[position] = false;
						sendMelodyCmd(-1);
		
						// Change the image of the indicator
						imgPlay.setImageResource(R.drawable.camera_action_play);
					}
				} catch (Exception e) {
				}
				melodies.invalidate();
				
			}

        });
	}

}
