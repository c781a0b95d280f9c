/*
 * Lets the user pick one of three tones (reward, warning, breach), play it, record a replacement
 * from the microphone for up to 30 seconds, and upload it to the selected camera device. The tone
 * toggles act as a radio group, and their click handlers point the shared outputFile at a
 * per-device file under external storage. start, stop, play and stopPlay all work on that path and
 * on the shared myRecorder and myPlayer fields. Upload first sends an HTTP command to the device's
 * local address. Only when the reply matches the expected string does it start an AsyncTask that
 * pushes the whole tone file over a raw socket.
 */
package com.calrizo.syvalia.ui;

import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syvalia.PetCamDeviceCommunicator;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class PetcamRecordMessage extends Fragment {

	private ImageButton startRecording, stopRecording;
	private Button playButton, uploadButton, stopButton, retakeButton;
	/**
	 * The three tone toggles are kept mutually exclusive by their own click handlers, and the
	 * checked one decides which file is played, recorded and uploaded.
	 */
	private ToggleButton recordToggleButton, playToggleButton, rewardTone, warningTone, breachTone;
	private Button stopRecordedButton;
	private MediaRecorder myRecorder;
	private MediaPlayer myPlayer;
	/**
	 * Path that start writes and play reads; it stays null until a tone toggle is checked. For
	 * registration id "abc" with reward checked it becomes recordMessagePath +
	 * "/abc-PetcamRewardTone.mp4".
	 */
	private String outputFile = null;
	private Chronometer timer;
	private View view;
	/**
	 * Created by the startRecording handler, then cancelled and cleared by stop(), so stop()
	 * relies on a recording having been started through that handler.
	 */
	private CountDownTimer countdown;
	/**
	 * Read once when the fragment is constructed; every tone file sits directly under this
	 * directory.
	 */
	private final String recordMessagePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
	/**
	 * Written by whichever upload task runs, so concurrent tasks overwrite each other's stream and
	 * socket references.
	 */
	private OutputStream outputStream;
	private Socket socket;
    /**
     * Read for its registration id, which builds the file names, and its local IP, which is used
     * for upload.
     */
    Device device;
    String apiKey;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(com.jalbebex.petcam.R.layout.activity_petcam_record_message,
                container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        apiKey = Global.getApiKey(getActivity());

        // On recreation the device is looked up again by the saved "regId" and made the selection,
        // but only if the singleton still knows it.
        if (savedInstanceState != null) {
            String regId = savedInstanceState.getString("regId");
            if (regId != null) {
                device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
                if(device != null) {
                    DeviceSingleton.INSTANCE$.setSelectedDevice(device);
                }
            }
        }


        // With no selection, control passes to the device list while device stays null; the rest
        // of view setup still runs.
        if(DeviceSingleton.INSTANCE$.getSelectedDevice() != null) {
            device = DeviceSingleton.INSTANCE$.getSelectedDevice();
        }else {
            // fall back to device list.
            ((MainActivity)getActivity()).switchToDeviceList();
        }


		startRecording = (ImageButton) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_microphone_start);
		stopRecording = (ImageButton) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_microphone_stop);
		playButton = (Button) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_buttonPlay);
		uploadButton = (Button) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_buttonUpload);
		stopButton = (Button) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_buttonStop);
		retakeButton = (Button) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_buttonRetake);
		timer = (Chronometer) view.findViewById(com.jalbebex.petcam.R.id.petcamRecordMessage_chronometer);
		playToggleButton = (ToggleButton) view.findViewById(R.id.petcamRecordMessage_playButton);
		stopRecordedButton = (Button) view.findViewById(R.id.petcamRecordMessage_stopButton);
		recordToggleButton = (ToggleButton) view.findViewById(R.id.petcamRecordMessage_recordButton);
		rewardTone = (ToggleButton) view.findViewById(R.id.petcamRecordMessage_rewardTone);
		warningTone = (ToggleButton) view.findViewById(R.id.petcamRecordMessage_warningTone);
		breachTone = (ToggleButton) view.findViewById(R.id.petcamRecordMessage_breachTone);

		// Record and play stay disabled until a tone toggle is checked, and the recording panel
		// stays hidden until the record toggle is checked.
		recordToggleButton.setEnabled(false);
		playToggleButton.setEnabled(false);
		stopRecordedButton.setEnabled(false);
		
		startRecording.setVisibility(View.INVISIBLE);
		stopRecording.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		uploadButton.setVisibility(View.INVISIBLE);
		retakeButton.setVisibility(View.INVISIBLE);
		
		playButton.setEnabled(false);
		uploadButton.setEnabled(false);
		retakeButton.setEnabled(false);

		
		// Plays the selected tone and locks every toggle while playing. The completion listener,
		// or a press on stopRecordedButton, re-enables them.
		playToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				recordToggleButton.setChecked(false);
				playToggleButton.setEnabled(false);
				recordToggleButton.setEnabled(false);
				stopRecordedButton.setEnabled(true);
				rewardTone.setEnabled(false);
				breachTone.setEnabled(false);
				warningTone.setEnabled(false);
				
				startRecording.setVisibility(View.INVISIBLE);
				stopRecording.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.INVISIBLE);
				uploadButton.setVisibility(View.INVISIBLE);
				retakeButton.setVisibility(View.INVISIBLE);
				timer.setVisibility(View.INVISIBLE);
				// Checked in the order reward, warning, breach, so only one tone plays; the tone
				// handlers leave at most one of them checked.
				if (rewardTone.isChecked()) {
				
					try {
		                myPlayer = new MediaPlayer();
		                // If no recording exists yet for this device and tone, the bundled raw
		                // resource plays instead; otherwise the recorded file plays.
		                File file = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamRewardTone" + ".mp4");
		                if(!file.exists()){
		                	AssetFileDescriptor afd;   
		        			afd = getActivity().getApplicationContext().getResources().openRawResourceFd(R.raw.gooddog);
		        			// The offset and length are needed because a raw resource is a slice
		        			// of a larger file. The descriptor can be closed right after
		        			// setDataSource returns.
		        			myPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		                	afd.close();
		                }else{
		                	myPlayer.setDataSource(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamRewardTone" + ".mp4");
		                }
		                myPlayer.setOnCompletionListener(new OnCompletionListener() { 
							public void onCompletion(MediaPlayer mp) { 
								rewardTone.setEnabled(true);
								warningTone.setEnabled(true);
								breachTone.setEnabled(true);
								playToggleButton.setEnabled(true);
								recordToggleButton.setEnabled(true);
							} 
						}); 
		                // prepare is synchronous, and any failure in this block, such as a missing
		                // data source, is only printed.
		                myPlayer.prepare();
		                myPlayer.start();
					} catch (Exception e) {
		                e.printStackTrace();
		            }
					
				} else if (warningTone.isChecked()) {
					try {
		                myPlayer = new MediaPlayer();
		                File file = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamWarningTone" + ".mp4");
		                if(!file.exists()){                	
		                	AssetFileDescriptor afd;   
		        			afd = getActivity().getApplicationContext().getResources().openRawResourceFd(R.raw.baddog);
		        			myPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		                	afd.close();
		                }else{
		                	myPlayer.setDataSource(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamWarningTone" + ".mp4");
		                }
		                myPlayer.setOnCompletionListener(new OnCompletionListener() { 
							public void onCompletion(MediaPlayer mp) { 
								rewardTone.setEnabled(true);
								warningTone.setEnabled(true);
								breachTone.setEnabled(true);
								playToggleButton.setEnabled(true);
								recordToggleButton.setEnabled(true);
							} 
						}); 
		                myPlayer.prepare();
		                myPlayer.start();
					} catch (Exception e) {
		                e.printStackTrace();
		            }
					
				} else if (breachTone.isChecked()) {
					try {
		                myPlayer = new MediaPlayer();
		                File file = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamBreachTone" + ".mp4");
		                if(!file.exists()){
		                	AssetFileDescriptor afd;   
		        			afd = getActivity().getApplicationContext().getResources().openRawResourceFd(R.raw.breach);
		        			myPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		                	afd.close();
		                }else{
		                	myPlayer.setDataSource(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamBreachTone" + ".mp4");
		                }
		                myPlayer.setOnCompletionListener(new OnCompletionListener() { 
							public void onCompletion(MediaPlayer mp) { 
								rewardTone.setEnabled(true);
								warningTone.setEnabled(true);
								breachTone.setEnabled(true);
								playToggleButton.setEnabled(true);
								recordToggleButton.setEnabled(true);
							} 
						}); 
		                myPlayer.prepare();
		                myPlayer.start();
					} catch (Exception e) {
		                e.printStackTrace();
		            }
					
				}
			}
		});
		
		// Restores the toggles locked by playToggleButton, then stops and resets the current
		// player through stopPlay.
		stopRecordedButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				stopRecordedButton.setEnabled(false);
				playToggleButton.setEnabled(true);
				playToggleButton.setChecked(false);
				rewardTone.setEnabled(true);
				breachTone.setEnabled(true);
				warningTone.setEnabled(true);
				recordToggleButton.setEnabled(true);
				stopPlay(v);
			}
		});

		
		// Checking shows the recording panel with play, upload and retake disabled, since nothing
		// has been recorded in this pass yet. Unchecking hides the panel.
		recordToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordToggleButton.isChecked()) {
					startRecording.setVisibility(View.VISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					startRecording.setEnabled(true);
					playToggleButton.setChecked(false);
					playButton.setVisibility(View.VISIBLE);
					uploadButton.setVisibility(View.VISIBLE);
					retakeButton.setVisibility(View.VISIBLE);
					playButton.setEnabled(false);
					uploadButton.setEnabled(false);
					retakeButton.setEnabled(false);
					timer.setVisibility(View.VISIBLE);
				} else {
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Checking unchecks the other two tones, resets the panel and aims outputFile at the
		// reward file. Unchecking disables record and play, because no tone is selected any more.
		rewardTone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rewardTone.isChecked()) {
					warningTone.setChecked(false);
					breachTone.setChecked(false);
					breachTone.setEnabled(true);
					recordToggleButton.setEnabled(true);
					playToggleButton.setEnabled(true);
					recordToggleButton.setChecked(false);
					playToggleButton.setChecked(false);
					stopRecording.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
					// GONE rather than INVISIBLE, so the stop button also gives up its layout
					// space.
					stopButton.setVisibility(View.GONE);
					outputFile = recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamRewardTone" + ".mp4";
					
				} else {
					recordToggleButton.setChecked(false);
					recordToggleButton.setEnabled(false);
					playToggleButton.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Same as the reward handler, but aims outputFile at the breach file.
		breachTone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (breachTone.isChecked()) {
					warningTone.setChecked(false);
					warningTone.setEnabled(true);
					rewardTone.setChecked(false);
					recordToggleButton.setChecked(false);
					recordToggleButton.setEnabled(true);
					playToggleButton.setEnabled(true);
					recordToggleButton.setChecked(false);
					playToggleButton.setChecked(false);
					stopRecording.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.GONE);
					outputFile = recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamBreachTone" + ".mp4";
				} else {
					recordToggleButton.setChecked(false);
					recordToggleButton.setEnabled(false);
					playToggleButton.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Same as the reward handler, but aims outputFile at the warning file; unchecking also
		// hides stopButton.
		warningTone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (warningTone.isChecked()) {
					rewardTone.setChecked(false);
					breachTone.setChecked(false);
					recordToggleButton.setEnabled(true);
					playToggleButton.setEnabled(true);
					recordToggleButton.setChecked(false);
					playToggleButton.setChecked(false);
					stopRecording.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.GONE);
					outputFile = recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamWarningTone" + ".mp4";
				} else {
					recordToggleButton.setChecked(false);
					recordToggleButton.setEnabled(false);
					playToggleButton.setEnabled(false);
					startRecording.setVisibility(View.INVISIBLE);
					stopRecording.setVisibility(View.INVISIBLE);
					stopButton.setVisibility(View.INVISIBLE);
					timer.setVisibility(View.INVISIBLE);
					playButton.setVisibility(View.INVISIBLE);
					uploadButton.setVisibility(View.INVISIBLE);
					retakeButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Disables every other control so neither the tone nor outputFile can change
		// mid-recording. Resetting the chronometer base makes its display count from zero.
		startRecording.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopRecording.setVisibility(View.VISIBLE);
				startRecording.setVisibility(View.INVISIBLE);
				startRecording.setEnabled(false);

				playButton.setEnabled(false);
				recordToggleButton.setEnabled(false);
				playToggleButton.setEnabled(false);
				uploadButton.setEnabled(false);
				retakeButton.setEnabled(false);

				stopRecording.setEnabled(true);
				
				timer.setBase(SystemClock.elapsedRealtime());
				timer.start();

				warningTone.setEnabled(false);
				rewardTone.setEnabled(false);
				breachTone.setEnabled(false);

				// Caps a recording at 30000 ms; the 1000 ms ticks do nothing, and only onFinish
				// matters, where it restores the controls and calls stop().
				countdown = new CountDownTimer(30000, 1000) {
					public void onTick(long millisUntilFinished) {
					}

					public void onFinish() {
						playButton.setEnabled(true);
						uploadButton.setEnabled(true);
						retakeButton.setEnabled(true);
						recordToggleButton.setEnabled(true);
						playToggleButton.setEnabled(true);

						startRecording.setVisibility(View.VISIBLE);
						stopRecording.setVisibility(View.INVISIBLE);
						stopRecording.setEnabled(false);

						timer.stop();
						timer.setBase(SystemClock.elapsedRealtime());

						stop();
					}
				}.start();

				// Runs after the countdown exists, so stop() always finds one to cancel, even when
				// start fails.
				start(v);
			

			}

		});

		// Manual stop before the cap. stop() cancels the countdown, so onFinish will not call
		// stop() a second time later.
		stopRecording.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				playButton.setEnabled(true);
				uploadButton.setEnabled(true);
				retakeButton.setEnabled(true);
				recordToggleButton.setEnabled(true);
				playToggleButton.setEnabled(true);
				startRecording.setVisibility(View.VISIBLE);
				stopRecording.setVisibility(View.INVISIBLE);
				stopRecording.setEnabled(false);
				rewardTone.setEnabled(true);
				warningTone.setEnabled(true);
				breachTone.setEnabled(true);

				timer.stop();
				timer.setBase(SystemClock.elapsedRealtime());

				stop();
			}
		});

		// play() replaces myPlayer with a new instance, so the listener attached afterwards lands
		// on the player that is actually playing.
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				playButton.setVisibility(View.INVISIBLE);
				play(v);
				stopButton.setVisibility(View.VISIBLE);
				myPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						stopButton.setVisibility(View.INVISIBLE);
						playToggleButton.setEnabled(true);
						playButton.setVisibility(View.VISIBLE);
						
					}
				});
			}
		});
		
		// Stops the playback started by playButton and hides itself again.
		stopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopPlay(v);
				stopButton.setVisibility(View.GONE);
			}
		});
		
		// Each checked tone sends its own command, and a file transfer starts only when the reply
		// is exactly "<command>: 0". THREAD_POOL_EXECUTOR lets the task run in parallel rather
		// than on AsyncTask's serial executor.
		uploadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("debug",device.toString());
				
				if (rewardTone.isChecked()) {
					
					String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":" + 8080;
					String cmd="reward_send1";
					String http_addr = String.format("%1$s%2$s%3$s%4$s","http://",device_address_port,"/?action=command&command=",cmd);
					String respond = PetCamDeviceCommunicator.webrequest(http_addr);
					Log.i("Marlo",respond);
					if (respond.equals("reward_send1: 0")) {
						Log.i("Marlo","1");
						rewarditAsync sendFileReward = new rewarditAsync();
						sendFileReward.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						Log.i("Marlo","2");
					}
					
				}
				if (warningTone.isChecked()) {
					
					String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":" + 8080;
					String cmd="reward_send2";
					String http_addr = String.format("%1$s%2$s%3$s%4$s","http://",device_address_port,"/?action=command&command=",cmd);
					PetCamDeviceCommunicator.webrequest(http_addr);
					String respond1 = PetCamDeviceCommunicator.webrequest(http_addr);
					Log.i("Marlo",respond1);
					if (respond1.equals("reward_send2: 0")) {
						Log.i("Marlo","1");
						warningitAsync sendFileWarning = new warningitAsync();
						sendFileWarning.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						Log.i("Marlo","2");
					}
					
				}
				if (breachTone.isChecked()) {
					
					String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":" + 8080;
					String cmd="reward_send3";
					String http_addr = String.format("%1$s%2$s%3$s%4$s","http://",device_address_port,"/?action=command&command=",cmd);
					PetCamDeviceCommunicator.webrequest(http_addr);
					String respond1 = PetCamDeviceCommunicator.webrequest(http_addr);
					Log.i("Marlo",respond1);
					if (respond1.equals("reward_send3: 0")) {
						Log.i("Marlo","1");
						breachAsyc sendFileBreach = new breachAsyc();
						sendFileBreach.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						Log.i("Marlo","2");
					}
				}
				
			}

		});
		
		// Only re-enables start, so the next recording writes again to the same outputFile.
		retakeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startRecording.setEnabled(true);
			

			}

		});

		return view;
	}

	/**
	 * stopButton is visible only while playButton's playback runs, so that is the only case that
	 * stops and resets the player here.
	 */
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		// release the mediaPlayer
		if (stopButton.getVisibility() == View.VISIBLE) {
			myPlayer.stop();
			myPlayer.reset();
		}
	}

	/**
	 * The MediaRecorder setters must run in this order: source, then format, then encoder and
	 * output file, and all before prepare. Failures are printed, and the toast is shown either
	 * way.
	 */
	public void start(View view) {
		try {
			myRecorder = new MediaRecorder();
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			myRecorder.setOutputFile(outputFile);
			myRecorder.prepare();
			myRecorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Toast.makeText(getActivity().getApplicationContext(), "Start recording...",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * MediaRecorder.stop throws a RuntimeException when nothing valid was recorded. It is caught
	 * here, and in that case only the toast is skipped; the recorder is released and the
	 * countdown cancelled either way.
	 */
	public void stop() {
		try {
			myRecorder.stop();
			
			Toast.makeText(getActivity().getApplicationContext(), "Stop recording...",
					Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// After release the recorder cannot be reused; start() always builds a new one.
			myRecorder.release();
			countdown.cancel();
			countdown = null;
		}
		
	}

	/**
	 * Reads outputFile, so it plays whichever tone file the checked toggle last selected. Any
	 * failure is printed and the success toast is skipped.
	 */
	public void play(View view) {
		try {
			myPlayer = new MediaPlayer();
			myPlayer.setDataSource(outputFile);
			myPlayer.prepare();
			myPlayer.start();
			Toast.makeText(getActivity().getApplicationContext(),
					"Start play the recording...", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The null check covers the case where nothing was ever played. After reset the player is idle
	 * and needs a new data source before it can start again.
	 */
	public void stopPlay(View view) {
		try {
			if (myPlayer != null) {
				myPlayer.stop();
				myPlayer.reset();
				Toast.makeText(getActivity().getApplicationContext(), "Stop playing the recording...",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The settings item is consumed with no action, and every other item goes to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Sends the recorded warning file as raw bytes over TCP port 51109 to the device's local IP.
	 * It returns 0 on success and -1 on any exception, and onPostExecute takes no action on either
	 * value.
	 */
	class warningitAsync extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1) {

			} 
		}
		@Override
		protected Integer doInBackground(Void... voids) {
			try {
				Log.d("Marlo","3");
				socket = new Socket(InetAddress.getByName(device.getProfile().getDeviceLocation().getLocalIp()), 51109);
				outputStream = socket.getOutputStream();
				File f = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamWarningTone" + ".mp4");
				Log.d("Marlo","4");
				// The buffer is sized from the file length and filled by a single read. If the
				// file is missing, length() gives 0 and FileInputStream then throws, so the task
				// returns -1.
				byte[] buffer = new byte[(int) f.length()];
				Log.d("Marlo",Long.toString(f.length()));
				FileInputStream fis = new FileInputStream(f);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.read(buffer, 0, buffer.length);
				bis.close();
				// The whole file goes out in one write; closing the stream after flush ends the
				// transfer.
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
				outputStream.close();
				Log.d("Marlo","5");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Marlo","exception");
				return -1;
			}

			Log.d("Marlo","6");
			return 0;

		}
	}
	
	/**
	 * Same transfer as warningitAsync, but sends the breach tone file.
	 */
	class breachAsyc extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1) {

			} 
		}
		@Override
		protected Integer doInBackground(Void... voids) {
			try {
				Log.d("Marlo","3");
				socket = new Socket(InetAddress.getByName(device.getProfile().getDeviceLocation().getLocalIp()), 51109);
				outputStream = socket.getOutputStream();
				File f = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamBreachTone" + ".mp4");
				Log.d("Marlo","4");
				byte[] buffer = new byte[(int) f.length()];
				Log.d("Marlo",Long.toString(f.length()));
				FileInputStream fis = new FileInputStream(f);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.read(buffer, 0, buffer.length);
				bis.close();
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
				outputStream.close();
				Log.d("Marlo","5");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Marlo","exception");
				return -1;
			}


			Log.d("Marlo","6");
			return 0;

		}
	}
	
	/**
	 * Same transfer as warningitAsync, but sends the reward tone file.
	 */
	class rewarditAsync extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPostExecute(Integer result) {
			if (result == -1) {

			} 
		}
		@Override
		protected Integer doInBackground(Void... voids) {
			try {
				Log.d("Marlo","3");
				socket = new Socket(InetAddress.getByName(device.getProfile().getDeviceLocation().getLocalIp()), 51109);
				outputStream = socket.getOutputStream();
				File f = new File(recordMessagePath + "/" + device.getProfile().getRegistrationId() + "-PetcamRewardTone" + ".mp4");
				Log.d("Marlo","4");
				byte[] buffer = new byte[(int) f.length()];
				Log.d("Marlo",Long.toString(f.length()));
				FileInputStream fis = new FileInputStream(f);
				BufferedInputStream bis = new BufferedInputStream(fis);
				bis.read(buffer, 0, buffer.length);
				bis.close();
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
				outputStream.close();
				Log.d("Marlo","5");
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Marlo","exception");
				return -1;
			}

			Log.d("Marlo","6");
			return 0;

		}
	}
	
	

}
