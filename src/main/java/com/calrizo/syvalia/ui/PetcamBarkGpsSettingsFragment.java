/*
 * Shows a pet camera's bark/GPS settings, lets the user pick a GPS mode, and opens a
 * record-message screen. onCreateView resolves the selected device and starts a one-shot timer
 * whose task reads the camera's settings on a worker thread. The request goes over HTTP on the
 * local network, or through a token-based relay otherwise. A parsed reply sets the GPS mode label
 * and the two values the set request sends back, then starts that request. Save stores the label
 * and sends the request again with the chosen mode. gpsValue and notificationGpsValue are shared
 * by the query, UI and set threads.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvalia.PetCamDeviceCommunicator;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.jalbebex.ui.PetcamPlayer;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class PetcamBarkGpsSettingsFragment extends Fragment{
	
    /**
     * One-shot timer scheduled with zero delay in onCreateView; its task only hands off to
     * queryBarkGpsSettings.
     */
    private Timer queryBarkGpsTimer = null;
    
    /**
     * Set while attached and cleared on detach, so the query thread can tell whether it may still
     * post to the UI thread.
     */
    private Activity activity = null;
    
    SharedPreferences values;
    public String MyPREFERENCES = "MyPrefs" ;
    SharedPreferences.Editor editor;
    
    SharedPreferences gps;
    SharedPreferences.Editor gpsedit;
    private boolean isActivityDestroyed;
    Device device;
    private TextView barkSensitivityRight;
    private View view;
    private TextView recordMessageLeft;
    private TextView recordMessageRight;
    private TextView GPSModeLeft;
    private TextView GPSModeRight;
    private LinearLayout recordMessage;
    private PetcamRecordMessage petcamRecordMessage;
    private LinearLayout gpsMode;
    private Button buttonSave;
    /**
     * Row labels; only entries 2 and 4 are read, for the Record Message and GPS Mode rows.
     */
    String[] barkgps = {"Bark Notification","Bark Sensitivity","Record Message","GPS Notification", "GPS Mode"};
    /**
     * Comma-separated fields of the camera's reply after the command-name prefix. Each field's
     * value is taken after its first three characters.
     */
    String [] barkgpsStringsValue;
    /**
     * Camera mode code as text, sent as the fourth field of the set request; Save replaces it with
     * the index of the chosen label.
     */
    private String gpsValue; 
    /**
     * Camera's third reply field, echoed unchanged as the third field of the set request; stays
     * null until a reply is parsed, which Save checks.
     */
    String notificationGpsValue;
    SeekBar detectSeekbar;
    /**
     * Mode label stored by Save under the key "gpsvalues" in the SETGPS preferences; null before
     * the first Save.
     */
    String gpsvalues;
    private Thread setWorker;
    private Runnable setTask;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.activity_petcam_bark_gps_settings, container, false);
        petcamRecordMessage = new PetcamRecordMessage();
       
        initResources();
        recordMessageRight.setText(">");//added to set right arrow
        
        // When the fragment is recreated with a saved regId, the matching device is made the
        // selected device again before the selection is read below.
        if (savedInstanceState != null)
        {
        	String regId = savedInstanceState.getString("regId");
            if (regId != null)
            {
                device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
                if (device != null)
                {
                    DeviceSingleton.INSTANCE$.setSelectedDevice(device);
                }
            }
        }
        if (DeviceSingleton.INSTANCE$.getSelectedDevice() != null)
        {
            // This really shouldn't be null
            device = DeviceSingleton.INSTANCE$.getSelectedDevice();
        }
        else
        {
        	((MainActivity) getActivity()).switchToDeviceList();
            // Early return skips the query and initViews, so no listeners or set task exist on
            // this path.
            return view;
        }
        if (device.getProfile().isAvailable())
        {
        }
        
        // query the bark/GPS settings from the camera
        queryBarkGpsTimer = new Timer();
        // Runs at once on the timer's own thread; the network call itself happens on a further
        // thread started by queryBarkGpsSettings.
        queryBarkGpsTimer.schedule(new QueryTemperatureTask(), 0);
    
        initViews();
        
        return view;
    }

    public void switchToPetcamRecordMessageFragment()
    {
        switchToFragment(petcamRecordMessage);
    }
    
    private void switchToFragment(Fragment frag)
    {
        // This overload always adds the transaction to the back stack, so Back returns to these
        // settings.
        if (frag != null && !isActivityDestroyed)
        {
            switchToFragment(frag, true);
        }
    }
    
    private void switchToFragment(Fragment frag, boolean addToBackStack)
    {
        if (!isActivityDestroyed)
        {
            if (frag != null)
            {
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_view_holder, frag);
                if (addToBackStack) {
                    fragmentTransaction.addToBackStack("back_fragment");
                    
                }
                // commitAllowingStateLoss does not throw if the activity state was already saved,
                // but the change can then be lost on restore.
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Kept so the query thread can call runOnUiThread without going through getActivity.
        this.activity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach, query results find a null activity and are dropped without touching views.
        activity = null;
    }
   
@SuppressWarnings("deprecation")
        
    private void queryBarkGpsSettings()
    {
         // Blocking network work runs here, off the timer thread, which returns at once.
         Runnable runn = new Runnable()
            {
                public void run()
                {
                    if (device != null)
                    {
                        String res = null;
                        String cmd = "get_bark_gps_settings";
                        PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                        
        	    	    if (PetcamPlayer.isInLocal(device))
                        {
            	    	
            	    		// The local address always uses port 8080; localPort1 is only logged,
            	    		// never used in the URL.
            	    		String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":" + 8080;
                            if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                                Log.v("PORTTEST",device.getProfile().getDeviceLocation().getLocalPort1());
                            }
                            res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s","http://",device_address_port,"/?action=command&command=",cmd));
                        }
                        else
                        {
                            cmd = "action=command&command=" + cmd;
                            // The relay path needs the portal token stored under
                            // string_PortalToken in MBP_SETTINGS. Without it res stays null, and
                            // the empty else branch runs.
                            String saved_token = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).getString("string_PortalToken", null);
                            if (saved_token != null) {
                                res = UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token, device.getProfile().getRegistrationId(), cmd);
                            }
                        }
                        // Only a reply that echoes the command name and holds at least four
                        // comma-separated fields of three or more characters each is parsed (not
                        // the camera's failure value -1).
                        if (res != null && res.matches("get_bark_gps_settings: ([^,]{3,},){3}[^,]{3,}.*"))
                        {
                        	// Drops the command name plus ": ". For example,
                        	// "get_bark_gps_settings: abc1,abc0,abc1,abc2" leaves
                        	// "abc1,abc0,abc1,abc2", whose fields split to values 1, 0, 1 and 2.
                        	res = res.substring("get_bark_gps_settings".length() + 2);
                        	Log.d("Fence Settings", res);
                        	 barkgpsStringsValue = res.split(",");
                        	 Log.d("Fence Settings[1]", barkgpsStringsValue[0].substring(3));
                        	 Log.d("Fence Settings[2]", barkgpsStringsValue[1].substring(3));
                        	 Log.d("Fence Settings[3]", barkgpsStringsValue[2].substring(3));
                        	 Log.d("Fence Settings[4]", barkgpsStringsValue[3].substring(3));
            	    	   if(res != "-1")
            	    	   {
            	    		   if (activity != null) {
                                   // Views may only be changed on the main thread. This runnable
                                   // is posted while onCreateView still holds that thread, so it
                                   // runs only after initViews has created setWorker.
                                   activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
            	    		   			if ((barkgpsStringsValue[0].substring(3).contains("0")))
            	    		   			{
            	    		   			}
            	    		   			else if((barkgpsStringsValue[0].substring(3).contains("1")))
            	    		   			{
            	    		   			}
            	    		   			if ((barkgpsStringsValue[2].substring(3).contains("0")))
            	    		   			{
            	    		   			}
            	    		   			else if((barkgpsStringsValue[2].substring(3).contains("1")))
            	    		   			{
            	    		   			}
            	    		   			
                                    // The checks test contains in the order 0, 1, 2. A value "2"
                                    // gives Fencing, but "10" matches "0" first and gives Battery
                                    // Saving. A value with none of these digits leaves the label
                                    // as it was.
                                    if (barkgpsStringsValue[3].substring(3).contains("0")) {
                                        GPSModeRight.setText("Battery Saving");
                                    } else if (barkgpsStringsValue[3].substring(3).contains("1")) {

                                        GPSModeRight.setText("Tracking");
                                    } else if (barkgpsStringsValue[3].substring(3).contains("2")) {

                                        GPSModeRight.setText("Fencing");
                                    }
										
						            // Both values are kept as raw text so the set request can echo
						            // them exactly.
						            gpsValue = barkgpsStringsValue[3].substring(3);
						            notificationGpsValue = barkgpsStringsValue[2].substring(3);
						            // Only now are the values the set request sends back known.
						            setWorker.start();
                        	    }
            	    	   
            	    	});
        	    		   }
            	    	   }
                        }
                        	else
                        	{
                        		if (activity != null) {
                                    activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                    }
                                });
                        	}
                        	}
                        		
                        }//end run
                    }
                
          
            };
            
            
            
            // A new thread is started on each query, and the timer thread does not wait for it.
            Thread worker = new Thread(runn);
            worker.start();
        }
    
    
    public void initResources(){	
    	
    	barkSensitivityRight = (TextView) view.findViewById(R.id.petcamBarkGpsSettings_barkSensitivityRight);
    	recordMessageLeft = (TextView) view.findViewById(R.id.petcamBarkGpsSettings_recordMessageLeft);
    	recordMessageRight = (TextView) view.findViewById(R.id.petcamBarkGpsSettings_recordMessageRight);
    	GPSModeLeft = (TextView) view.findViewById(R.id.petcamBarkGpsSettings_GpsModeLeft);
    	GPSModeRight = (TextView) view.findViewById(R.id.petcamBarkGpsSettings_GpsModeRight);
    	recordMessage = (LinearLayout) view.findViewById(R.id.petcamBarkGpsSettings_recordMessage);
    	gpsMode = (LinearLayout) view.findViewById(R.id.GPS_mode);
    	buttonSave = (Button) view.findViewById(R.id.petcamBarkGpsSettings_buttonSave);
    }
    
    private void showGpsModeDialog()
    {
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh copy of the slider layout is inflated every time the dialog opens, so no slider
        // state carries over between openings.
        View layout = inflater.inflate(R.layout.dialog_petcam_fencing, (ViewGroup) getActivity().findViewById(R.id.dialog_motiondetection_root));
                // Get the slider
       SeekBar detectSeekbar = (SeekBar) layout.findViewById(R.id.dialog_motiondetection_seekbar);
       // Max 1 gives two positions: 0 for Battery Saving and 1 for Tracking. Fencing cannot be
       // picked here, and a Fencing label leaves the slider at the position the layout gives it.
       detectSeekbar.setMax(1);
       // contentEquals is used because getText returns a CharSequence, not a String.
       if("Battery Saving".contentEquals(GPSModeRight.getText()))
       {
    	   detectSeekbar.setProgress(0);   
       }
       else if("Tracking".contentEquals(GPSModeRight.getText()))
       {
    	   detectSeekbar.setProgress(1);
       }
               
     detectSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            	@Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            	
            	@Override
               public void onStartTrackingTouch(SeekBar seekBar) {
                }

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress,
                     boolean fromUser) {
                             
                       }
               });

      	   // Cancel only dismisses the dialog, so the label keeps its previous value.
      	   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity()).setTitle("GPS Mode")
       .setView(layout).setPositiveButton(getString(R.string.dialog_ok),
          new DialogInterface.OnClickListener() { 

        
            public void onClick(DialogInterface dialog, int id){
            	 // This reads the slider inflated in this method, not the field of the same name
            	 // set in initViews.
            	 if (detectSeekbar.getProgress() == 0)
            	 {
            		 // This only changes the label. The mode is stored and sent only when Ok is
            		 // pressed in the save dialog.
            		 GPSModeRight.setText("Battery Saving");
            	 }
            	 else if (detectSeekbar.getProgress() == 1)
            	 {
            		 GPSModeRight.setText("Tracking");
            	 }
            }
            
          }).setNegativeButton(getString(R.string.dialog_cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int id) {
                 dialog.dismiss();
              }
            });
      	   AlertDialog pwDialog = alertDialogBuilder.create();
            
      		pwDialog.show();
    }
    
    View layout;
    public void initViews(){
    	
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A second copy of the dialog layout, held in fields, whose slider position is set from
        // the stored label below.
        layout = inflater.inflate(R.layout.dialog_petcam_fencing, (ViewGroup) getActivity().findViewById(R.id.dialog_motiondetection_root));
        detectSeekbar = (SeekBar) layout.findViewById(R.id.dialog_motiondetection_seekbar);
        detectSeekbar.setMax(1);
        
    	values = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        editor = values.edit();
        gps = getActivity().getSharedPreferences("SETGPS", Context.MODE_PRIVATE);
        gpsedit = gps.edit();
        // Before the first Save this is null, and the label shows empty until a camera reply sets
        // it.
        gpsvalues = gps.getString("gpsvalues",null);
        GPSModeRight.setText(gpsvalues);
	      
	      
	      if("Battery Saving".equals(gpsvalues))
	      {
	    	  detectSeekbar.setProgress(0);
	      }
  
	      else if("Tracking".equals(gpsvalues))
	      {
	    	  detectSeekbar.setProgress(1); 
	      }
              
      recordMessageLeft.setText(barkgps[2]);
      GPSModeLeft.setText(barkgps[4]);
      PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
      // recording a message is only available on the local network
      if (PetcamPlayer.isInLocal(device))
      {
    	  recordMessageLeft.setAlpha(1);
    	 
      }
      else
      {
    	// Remote devices show the Record Message row at half opacity.
    	recordMessageLeft.setAlpha((float) 0.5); 
      }
      recordMessage.setOnClickListener(new View.OnClickListener() {

  		@Override
  		public void onClick(View v) {
  			PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
  			// The location is checked again at click time, so a click does nothing while the
  			// device is remote.
  			if (PetcamPlayer.isInLocal(device))
  		    {
  			switchToPetcamRecordMessageFragment();
  		    }
  		}
  	});
      gpsMode.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    	    	showGpsModeDialog();
    		}
    	});
      
     buttonSave.setOnClickListener(new View.OnClickListener() {

   		@Override
   		public void onClick(View v) {
   			
   			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          	LinearLayout layout = new LinearLayout(getActivity());
          	layout.setOrientation(LinearLayout.VERTICAL);
          	// The success message appears before anything is stored or sent; both happen only in
          	// the Ok handler.
          	builder.setMessage("Save Successful");
          	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface arg0, int arg1) {
          		// commit writes synchronously on the UI thread, so the label is on disk before the
          		// request thread starts.
          		gpsedit.putString("gpsvalues", GPSModeRight.getText().toString());
          		gpsedit.commit();
          		// The camera takes the mode code of the label, sent with the values read from it;
          		// before they are read, only the label is stored.
          		if (notificationGpsValue != null) {
          			// "Battery Saving" gives "0", "Tracking" gives "1" and "Fencing" gives "2".
          			// Any other label text, such as an empty one, gives "-1".
          			gpsValue = String.valueOf(Arrays.asList("Battery Saving", "Tracking", "Fencing").indexOf(GPSModeRight.getText().toString()));
          			// A new Thread is needed here because setWorker may already have been started,
          			// and a Thread cannot be started twice.
          			new Thread(setTask).start();
          		}
          	}
          });
          	builder.show();
   		}
   	});
     
      // This set request is sent after the camera's settings have been read (queryBarkGpsSettings
      // starts it), and again with the chosen mode when Save is confirmed. It runs on its own
      // thread because Android forbids network I/O on the main thread.
      Runnable runn = new Runnable()
      {
          public void run()
          {
        	  // With notification value "1" and mode "2" this gives "0,0,1,2,10". The first two
        	  // fields are always 0 and the last is always 10.
        	  String barkgpsValues = "0,0,"+notificationGpsValue+","+gpsValue+",10";
          // Takes a fresh editor on the MyPrefs preferences, so the value is stored there even
          // when no device is set.
          PetcamBarkGpsSettingsFragment.this.editor = PetcamBarkGpsSettingsFragment.this.values.edit();
	    	  editor.putString("bark_gps_value", barkgpsValues)
	    	  .apply();
	    	  editor.commit();
              if (device != null)
              {
              	    String cmd = "set_bark_gps_settings";
                	PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
            	    if (PetcamPlayer.isInLocal(device))
              	     {
	    	    	 // Same local address form as in queryBarkGpsSettings: local IP on port 8080.
	    	    	 String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":" + 8080;
   		          if (device.getProfile().getDeviceLocation().getLocalPort1() != null)
   		          {
   					Log.v("PORTTEST",device.getProfile().getDeviceLocation().getLocalPort1());
   				 }
   		
   		  		 PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s%5$s","http://", device_address_port,"/?action=command&command=", cmd, "&value="+barkgpsValues));
   		  		 }
   		  		 else
   		  		 {
   		  			 Log.d("Fence Settings", "Relay");
   		  			 // The relay gets the same query string as the local URL, without host or
   		  			 // path.
   		  			 cmd = "action=command&command=" + cmd +"&value="+barkgpsValues;
   		  			 Log.d("Fence Settings", cmd);
   		  			 String saved_token = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).getString("string_PortalToken", null);
   		  			 Log.d("Fence Settings", "1");
   		  			 // Without a portal token nothing is sent, though the value was already stored
   		  			 // above.
   		  			 if (saved_token != null) {
   		  				Log.d("Fence Settings", "2");
   		  				 UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token, device.getProfile().getRegistrationId(), cmd);
   		  				 Log.d("Fence Settings", "3");
   		                            }
   		                        }
   		                    }
          }
      };
      // setTask is kept so Save can run the request again on new threads. setWorker is the single
      // first run, started by the query result.
      setTask = runn;
      setWorker = new Thread(runn);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        
        // The settings item is consumed with no action; other items go to the superclass.
        if (itemId == R.id.action_settings)
        {
        	
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Timer task that runs on the timer's thread and only starts the settings query.
     */
    private class QueryTemperatureTask extends TimerTask
    {
        @Override
        public void run()
        {
        	PetcamBarkGpsSettingsFragment.this.queryBarkGpsSettings();
           
        }
    }

}
