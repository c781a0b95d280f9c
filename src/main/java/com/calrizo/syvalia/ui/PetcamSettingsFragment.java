/*
 * Runs the settings screen for the camera selected in DeviceSingleton. The screen is an eight-row
 * list whose rows open sub-screens or show the camera's memory, battery and firmware version.
 * Worker threads fill those values by sending text commands to the camera over HTTP on port 8080
 * when it is local, or through a stun2 request for battery and memory otherwise; each reply
 * changes a shared row object and the adapter is told to redraw on the UI thread. A timer-driven
 * check of a firmware manifest marks the version row Available or Updated, and tapping it while
 * local with battery above 50 sends install_update, then polls update_progress and, after success,
 * get_version_name until the camera answers again. The menu removes the camera either through
 * RemoveDeviceTask or, on the camera's own network, by sending clear_data, rejoining the previous
 * network and only then deleting the device.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvalia.PetCamDeviceCommunicator;
import com.jalbebex.devicecommunication.Device;
import com.jalbebex.devicecommunication.DeviceSingleton;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.tasks.ConnectToNetworkTask;
import com.jalbebex.registration.tasks.RemoveDeviceTask;
import com.jalbebex.registration.tasks.comm.UDTRequestSendRecvTask;
import com.jalbebex.ui.PetcamPlayer;
import com.obbefen.ConnectToNetworkActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PetcamSettingsFragment extends Fragment {
    /**
     * Set to true when either removal dialog opens, and back to false when the user declines or
     * the ordinary removal finishes.
     */
    private boolean removeDialogShowing;

    /**
     * switchToFragment starts no transaction while this is true; onCreateView sets it to false
     * after wiring the list.
     */
    private boolean isActivityDestroyed;
    private ListView mainListView ;
    /**
     * Comma-separated fields of the last update_progress reply: index 0 carries the percentage,
     * index 1 the status text.
     */
    String[] update;
    /**
     * Polls update_progress every 2000 ms, starting 1000 ms after the camera accepted
     * install_update; cancelled once a tick sees Successful.
     */
    Timer quearyUpdateProgress = null;
    /**
     * One-shot manifest checks: this one fires at once, the next one 3000 ms later; each runs
     * queryVersionOta, so the version row may be set twice.
     */
    Timer queryVersionFromOta = null;
    Timer queryVersionFromOtaSecond = null;
    Timer queryVersionFromOtaThird = null;
    int versionCodeOta=0;
    int versionNameOta=0;
    int versionNameCmd=0;
    /**
     * Major, minor and patch numbers from the manifest's versionName. They stay 0 until a manifest
     * version of the form d.d.d has been parsed, so a failed check compares the camera against
     * 0.0.0.
     */
    int versionNameOtaFirstIndex=0;
    int versionNameOtaSecondIndex=0;
    int versionNameOtaThirdIndex=0;
    int versionCodeCmd=0;
    /**
     * Major, minor and patch numbers of the camera's firmware, parsed in onCreateView from the
     * profile's version string, such as 1, 2 and 5 for 1.2.5.
     */
    int versionNameCmdFirst = 0;
    int versionNameCmdSecond = 0;
    int versionNameCmdThird = 0;
    /**
     * Battery percentage from the last get_batt reply. It stays 0 until a reply arrives, and the
     * firmware install is refused unless it is above 50.
     */
    int batLevel = 0;
    String[] otaVOctets = new String[3];
    /**
     * Parts of the profile's firmware version, split at dots in onCreateView.
     */
    String[] serverVOctets= new String[3];
    /**
     * Request code for ConnectToNetworkActivity; a RESULT_OK with this code makes onActivityResult
     * post USER_CAN_CHOOSE_NETWORK to connectHandler.
     */
    private static final int REQ_CONNECT_TO_NETWORK = 274;
    /**
     * Message codes handled by the callback built in connectToWifi: this one starts the final
     * RemoveDeviceTask, the next one opens ConnectToNetworkActivity for a manual pick.
     */
    private static final int USER_CAN_CHOOSE_NETWORK = 256;
    private static final int CHOOSE_NETWORK_TIMEOUT = 257;
    /**
     * Progress shown during removal from the camera's own network; created in
     * showRemoveDialogWifiDirect and dismissed when the delete task in connectToWifi completes.
     */
    ProgressDialog progressDialogRemove;
    /** Hears how the reconnect after a direct-network removal went: from the task, or the user's pick. */
    private Handler connectHandler;
    /**
     * Preferences file holding per-camera flags under the key registration id plus
     * -Fromforceupdate.
     */
    String registerPreference = "register";
    SharedPreferences registerPrefs;
    SharedPreferences.Editor editor;
    /**
     * Loaded from registerPrefs in onCreateView. While true, the Wifi Direct row only asks the
     * user to update the device. Cleared in those preferences when an update reports Successful.
     */
    boolean forceUpdatePending = false;
    boolean forFWUpgrade = false;
    /**
     * Fetches and parses the firmware manifest; queryVersionOta replaces it with a fresh instance
     * before each download.
     */
    private HandleXML otaManifest;
    private XmlPullParserFactory xmlFactoryObject;
    private ProgressDialog progressDialogDownload;
    private ProgressDialog progressDialogRebooting;
    String url1 = "https://ota.vendor.example/scout/scout5000-ota.xml";
    XmlPullParser myparser;
    Object o;
    private PetcamSettingsFragment petcamSettingsFragment;
    /**
     * Scratch reference to a row, set by the click handler and by worker threads before they
     * change its text.
     */
    SearchResults fullObject;
    private PetcamFenceSettingsFragment petcamFenceSettingsFragment;
    private PetcamGeneralSettingsFragment petcamGeneralSettingsFragment;
    private PetcamBarkGpsSettingsFragment petcamBarkGpsSettingsFragment;
    private PetcameraDetails petcamCameraDetails;
    /**
     * Adapter over searchResults. The row objects are shared, so code changes a row in place and
     * then calls notifyDataSetChanged on the UI thread.
     */
    MyCustomBaseAdapter adapter;
    /**
     * Per-camera cache: the key registration id plus 6B holds the battery text, plus 6C the memory
     * text. The battery value is what row 6 shows when the camera is unavailable.
     */
    SharedPreferences GprsValue;
    String apiKey;
    private PetcamPlayer petcamPlayer;

    /**
     * Result of the last HEAD request made by HandleXML.exists: true only for HTTP 200.
     */
    boolean isExist = false;
    /**
     * Text of the last TEXT event seen by HandleXML.parseXMLAndStoreIt; reset to null at the start
     * of each parse.
     */
    String text = null;
    Device device;
    String GprsPrefs = "gprsPrefs";
    /**
     * Filled by GetSearchResults during field initialization. Field initializers run in source
     * order, so this list, settings and batteryLevel must be declared before searchResults, or
     * GetSearchResults would see them still null.
     */
    ArrayList<SearchResults> results = new ArrayList<SearchResults>();
    private View view;

    String version = "";
    private String http_pass = String.format("%s:%s", "camera", "<http-password>");

    private String batteryLevel=" ";
    /**
     * Row labels by index. GetSearchResults uses indices 0 to 7 only; index 7 gets the firmware
     * version appended, so Version: and 1.2.5 show as Version: 1.2.5.
     */
    String settings[] = { "General Settings", "GPS Settings", "Fencing Settings", "Camera Details", "Wifi Direct Mode", "Memory", "Battery Level", "Version: ","Logout"};
    /**
     * Builds the eight rows when the fragment is constructed, before onCreateView runs.
     */
    ArrayList<SearchResults> searchResults = GetSearchResults();
    private String versionCode = "";
    /**
     * Free-space text from the last sd_card_free reply; shown with a percent sign on row 5.
     */
    private String memoryLevel = "--";
    private Device selectedChannel = null;
    private Timer queryStatusTimer = null;
    Timer quearyserveronline = null;

    /**
     * Builds the list, loads the selected camera's cached state, starts the manifest checks and
     * the status queries, and installs the row click handler. Returns early, with no list wired,
     * when no camera is selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_petcam_settings, container, false);
        // Asks the activity for portrait orientation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        GprsValue = getActivity().getSharedPreferences(GprsPrefs, Context.MODE_PRIVATE);
        registerPrefs = getActivity().getSharedPreferences(registerPreference, Context.MODE_PRIVATE);
        // apiKey is passed with the registration id to each RemoveDeviceTask.
        apiKey = Global.getApiKey(getActivity());
        // The firmware manifest address is a setting, as the server's is; url1 is its default.
        url1 = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE).getString("string_OtaUrl", url1);

        // New target fragments for each view creation; switchToFragment puts one of these
        // instances into main_view_holder.
        petcamGeneralSettingsFragment = new PetcamGeneralSettingsFragment();
        petcamBarkGpsSettingsFragment = new PetcamBarkGpsSettingsFragment();
        petcamFenceSettingsFragment = new PetcamFenceSettingsFragment();
        petcamSettingsFragment = new PetcamSettingsFragment();
        petcamCameraDetails = new PetcameraDetails();
        petcamPlayer = new PetcamPlayer();
        // After recreation, the saved registration id selects the camera again in DeviceSingleton,
        // if the singleton still knows it.
        if (savedInstanceState != null) {
            String regId = savedInstanceState.getString("regId");
            if(regId != null) {
                device = DeviceSingleton.INSTANCE$.getDeviceByRegId(regId);
                if(device != null) {
                    DeviceSingleton.INSTANCE$.setSelectedDevice(device);
                }
            }
        }
        // No selected camera: control goes back to the device list and the method returns before
        // the list, timers and click handler are set up. The worker queries started in onStart
        // check device for null first.
        if(DeviceSingleton.INSTANCE$.getSelectedDevice() != null) {
            device = DeviceSingleton.INSTANCE$.getSelectedDevice();
        } else {
            ((MainActivity) getActivity()).switchToDeviceList();
            return view;
        }
        // A pending forced update, stored per camera, blocks the Wifi Direct switch below.
        if (registerPrefs != null) {
            forceUpdatePending = registerPrefs.getBoolean(device.getProfile().getRegistrationId() + "-Fromforceupdate", false);
        }

        mainListView = (ListView) view.findViewById(R.id.petcamSettings_listViewSettings);
        // The adapter holds searchResults itself, not a copy, so the row objects looked up through
        // the ListView are the ones it draws.
        adapter = new MyCustomBaseAdapter(super.getActivity().getApplicationContext(), searchResults);
        mainListView.setAdapter(adapter);

        version = device.getProfile().getFirmwareVersion();

        // Position 7 is the version row; its label becomes settings[7] followed by the firmware
        // string.
        o = mainListView.getItemAtPosition(7);
        fullObject = (SearchResults)o;
        fullObject.setRight(settings[7] + version);
        // Called on the UI thread here, so the Runnable runs at once.
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // The firmware string must have at least three dot-separated integers; for 1.2.5 the parts
        // become 1, 2 and 5. Fewer parts or a non-numeric part throws here.
        serverVOctets = version.split("\\.");
        Log.i("DevLog lalalalala ", version);
        versionNameCmdFirst =  Integer.parseInt(version.split("\\.")[0]);
        versionNameCmdSecond =  Integer.parseInt(version.split("\\.")[1]);
        versionNameCmdThird =  Integer.parseInt(version.split("\\.")[2]);
        WifiManager mng = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        // The manifest is checked only when the phone's current SSID lacks PetCamera-, the prefix
        // switchToWifiDirectMode uses for a camera's own network.
        if(!mng.getConnectionInfo().getSSID().contains("PetCamera-")) {

            otaManifest = new HandleXML(url1);
            queryVersionFromOta = new Timer();
            // Two checks, at 0 ms and 3000 ms, each on its own Timer thread; both end in
            // queryVersionOta setting the version row.
            queryVersionFromOta.schedule(new PetcamSettingsFragment.QueryVersionFromOta(), 0);
            queryVersionFromOtaSecond = new Timer();
            queryVersionFromOtaSecond.schedule(new PetcamSettingsFragment.QueryVersionFromOta(), 3000);
        }

        // Rows are told apart by their label text. The firmware and GPS rows react only while the
        // camera is available; the other rows react in any state.
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                 o = mainListView.getItemAtPosition(position);
                fullObject = (SearchResults)o;
                    if(device.getProfile().isAvailable()) {
                        // Row 7's label starts with Version, and its value reads Available when
                        // the manifest is newer, or before any check has finished. The install is
                        // offered only in local mode with batLevel above 50; a batLevel of 50, or
                        // the initial 0, gets the battery refusal.
                        if (fullObject.getRight().contains("Version")) {
                            if (fullObject.getLeft().contains("Available")) {
                                PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                                if(PetcamPlayer.isInLocal(device)) {
                                    if(batLevel > 50) {
                                        o = mainListView.getItemAtPosition(7);
                                        fullObject = (SearchResults) o;
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                getActivity());
                                        LinearLayout linear = new LinearLayout(getActivity());
                                        linear.setOrientation(LinearLayout.VERTICAL);
                                        builder.setTitle("Firmware Upgrade");

                                        builder.setMessage("Do you wish to install update? This will take up to a minute.");
                                        // Ok sends install_update to the camera; Cancel closes the
                                        // dialog with no request.
                                        builder.setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    String res = null;
                                                    String cmd = "install_update";
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The request runs on a worker thread; the dialog and the
                                                        // poll start back on the UI thread.
                                                        new Thread(new Runnable() {
                                                            public void run() {
                                                        // The port is fixed at 8080; getLocalPort1 is only
                                                        // logged.
                                                        String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                                                        if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                                                            Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                                                        }
                                                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                                                device_address_port, "/?action=command&command=", cmd));
                                                            // Only the exact reply "install_update: 0" opens the
                                                            // download dialog and starts progress polling. Any
                                                            // other reply, or none, leaves the screen unchanged.
                                                            if("install_update: 0".equals(res) && getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                progressDialogDownload = new ProgressDialog(getActivity());
                                                                progressDialogDownload.setMessage("Downloading");
                                                                progressDialogDownload.setIndeterminate(false);
                                                                progressDialogDownload.setCancelable(false);
                                                                progressDialogDownload.show();
                                                                // From here the poll owns the dialog:
                                                                // QueryUpdateProgress updates its text on every tick
                                                                // and dismisses it on success.
                                                                quearyUpdateProgress = new Timer();
                                                                quearyUpdateProgress.schedule(new PetcamSettingsFragment.QueryUpdateStatus(), 1000, 2000);
                                                                    }
                                                                });
                                                            }
                                                            }
                                                        }).start();
                                                    }
                                                });
                                        builder.setNegativeButton("Cancel",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                    else {
                                        // Reached when batLevel is 50 or lower, including 0 before
                                        // any get_batt reply.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                getActivity());
                                        LinearLayout linear = new LinearLayout(getActivity());
                                        linear.setOrientation(LinearLayout.VERTICAL);
                                        builder.setTitle("Firmware Upgrade");

                                        builder.setMessage("Firmware update can not be started. Battery must be above 50%");
                                        builder.setPositiveButton("Ok",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                }
                                else {
                                    // Not in local mode, as PetcamPlayer.isInLocal judges it, so
                                    // the install command is not sent.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    LinearLayout linear = new LinearLayout(getActivity());
                                    linear.setOrientation(LinearLayout.VERTICAL);
                                    builder.setTitle("Firmware Upgrade");

                                    builder.setMessage("Firmware update can only be done in Local Mode");
                                    builder.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                }
                                            });
                                    builder.show();
                                }
                            }
                        } else if(fullObject.getRight()=="GPS Settings") {
                            // The label tests compare references: rows 0 to 6 hold the very String
                            // objects of settings, so == matches them. GPS settings open only
                            // while the camera is available.
                            switchToPetcamBarkGpsSettingsFragment();
                        }
                    }
                    // Checked on every click, also when the camera is unavailable.
                    if(fullObject.getRight()=="Camera Details") {
                        switchToPetcamDetails();
                    }else if(fullObject.getRight()=="General Settings") {
                        switchToPetcamGeneralSettingsFragment();
                    }else if(fullObject.getRight()=="Fencing Settings") {
                        switchToPetcamFenceSettingsFragment();
                    }else if(fullObject.getRight()=="Wifi Direct Mode"){
                        // Wifi Direct row: a pending forced update only shows a reminder. An
                        // unavailable camera needs its power button pressed first, and the switch
                        // happens on Ok; an available camera switches at once. Each switch turns
                        // Wi-Fi on if it is off, then shows the player fragment.
                        if(forceUpdatePending){
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    getActivity());
                            LinearLayout linear = new LinearLayout(getActivity());
                            linear.setOrientation(LinearLayout.VERTICAL);
                            builder.setTitle("Firmware Update");

                            builder.setMessage("Please update the device.");
                            builder.setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    });
                            builder.show();
                        }else if(!device.getProfile().isAvailable()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            LinearLayout linear = new LinearLayout(getActivity());
                            linear.setOrientation(LinearLayout.VERTICAL);
                            builder.setTitle("Wifi-Direct");
                            builder.setMessage("Press the petcam power button to switch to Wifi-Direct mode");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                                    if (!wifiManager.isWifiEnabled()) {
                                        wifiManager.setWifiEnabled(true);
                                    }
                                    switchToWifiDirectMode();
                                    switchToFragment(petcamPlayer);
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                        else {
                            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled()) {
                                wifiManager.setWifiEnabled(true);
                            }
                            switchToWifiDirectMode();
                            switchToFragment(petcamPlayer);
                        }
                    }
            }
        });


        // When the camera is unavailable, row 6 shows the cached battery value; with nothing
        // cached the default gives 10%.
        if(!device.getProfile().isAvailable()){
            batteryLevel = GprsValue.getString(device.getProfile().getRegistrationId() + "6B", "10");
            o = mainListView.getItemAtPosition(6);
            fullObject = (SearchResults)o;
            fullObject.setLeft(GprsValue.getString(device.getProfile().getRegistrationId() + "6B", "10")+"%");
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // Only for an available camera: one run of the memory, battery and version queries on a
        // timer thread, in addition to the run from onStart.
        if(device.getProfile().isAvailable()){
        queryStatusTimer = new Timer();
        queryStatusTimer.schedule(new PetcamSettingsFragment.QueryTemperatureTask(), 0);}

        isActivityDestroyed = false;

        // Needed for onCreateOptionsMenu to be called, which adds the remove-camera item.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * connectHandler exists only after connectToWifi has run, and only its callback starts
     * ConnectToNetworkActivity with this request code, so a matching result always finds the
     * handler set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user picked a network by hand: the removal goes on as when the phone rejoined by itself.
        if (requestCode == REQ_CONNECT_TO_NETWORK && resultCode == Activity.RESULT_OK) {
            connectHandler.sendEmptyMessage(USER_CAN_CHOOSE_NETWORK);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes memory, battery and version on every start; each query spawns its own thread
        // and returns at once.
        queryMemory();
        queryBatteryLevel();
        queryVersionCode();
    }

    /**
     * Toast telling the user that the camera mode is switching.
     */
    private void showMessage(){
        Toast.makeText(getActivity().getApplicationContext(), "Switching Camera Mode...", Toast.LENGTH_LONG).show();
    }

    /**
     * Each of these four opens one sub-screen and adds the change to the back stack.
     */
    public void switchToPetcamGeneralSettingsFragment() {
        switchToFragment(petcamGeneralSettingsFragment);
    }
    public void switchToPetcamBarkGpsSettingsFragment() {
        switchToFragment(petcamBarkGpsSettingsFragment);
    }
    public void switchToPetcamFenceSettingsFragment() {
        switchToFragment(petcamFenceSettingsFragment);
    }
    public void switchToPetcamDetails() {
        switchToFragment(petcamCameraDetails);
    }

    /**
     * Marks the profile's connection as outdoor, saves the phone's current network and the
     * camera's address in MBP_SETTINGS, where Wi-Fi Direct removal later reads string_lastSSID,
     * then asks the player to join the camera's network.
     */
    public void switchToWifiDirectMode(){
        device.getProfile().setConnection("outdoor");
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                showMessage();
            }
        });
        SharedPreferences settings = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        WifiManager w = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);

        // Camera network name: PetCamera-, the trimmed model id, then the MAC address from its
        // seventh character on. For model AB12 and MAC 001122334455 it is PetCamera-AB12334455.
        // The MAC must have at least six characters.
        String ssid = "PetCamera-" +  device.getProfile().getModelId().trim() +
                device.getProfile().getMacAddress().substring(6).trim();

        // WifiInfo reports the SSID in quotes; they are removed before it is saved as
        // string_lastSSID.
        String last_ssid = w.getConnectionInfo().getSSID().replaceAll("\"", "");
        String last_ip = device.getProfile().getDeviceLocation().getLocalIp();
        String camName = device.getProfile().getName();
        settings.edit().putString("string_lastSSID",last_ssid).apply();
        settings.edit().putString("string_currentSSID",ssid).apply();
        settings.edit().putString("string_lastIP",last_ip).apply();
        settings.edit().putString("direct_cam_name",camName).apply();

        // Uses the player instance held statically by MainActivity, not the petcamPlayer field of
        // this fragment.
        MainActivity.petcamPlayer.enableWifiDirectMode(getActivity(), device, ssid);
        // From here on, local HTTP commands to this device go to the camera's address on its own
        // network (the setting string_wifiDirectIp, by default 192.168.43.1) instead of its
        // previous local IP.
        device.getProfile().getDeviceLocation().setLocalIp(settings.getString("string_wifiDirectIp", "192.168.43.1"));
    }
    /**
     * Replaces the main container's fragment and adds the change to the back stack under the name
     * back_fragment.
     */
    private void switchToFragment(Fragment frag) {
        if(frag != null && !isActivityDestroyed)
        {
            switchToFragment(frag,true);
        }
    }
    private void switchToFragment(Fragment frag, boolean addToBackStack)
    {
        if (!isActivityDestroyed && frag != null) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.main_view_holder, frag);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack("back_fragment");
            }
            // commitAllowingStateLoss lets the switch go through even after the activity saved its
            // state; the change is then lost if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss();
        }


    }
    /**
     * One poll tick on a new thread: sends update_progress to the local camera and shows the
     * percentage. Once the status is Successful, it ends the download phase and starts polling for
     * the reboot. Does nothing if the camera is not local.
     */
    public void QueryUpdateProgress() {
        Runnable runn = new Runnable() {
            public void run()
            {
                if (device != null) {
                    String res = null;
                    String cmd = "update_progress";


                    PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                    if(PetcamPlayer.isInLocal(device)) {
                        String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                        if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                            Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                        }
                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                device_address_port, "/?action=command&command=", cmd));
                        // The progress reply is split at commas. Field 0 from character 17 on is
                        // shown as the download percentage. Field 1 from character 8 on must equal
                        // "Successful" to end the download phase. A failed request or another reply
                        // leaves this tick without a change; the poll goes on.
                        if (res == null || !res.matches("update_progress: [^,]*,.{8}.*")) {
                            return;
                        }
                        // For a reply such as update_progress: 42,status: Successful, field 0 from
                        // character 17 gives 42 and field 1 from character 8 gives Successful.
                        update = res.split(",");
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    progressDialogDownload.setMessage("Downloading:"+ update[0].substring(17)+"%");
                                }
                            });
                        }

                        // On success the download dialog and poll stop and the per-camera
                        // forced-update flag is cleared. A Rebooting dialog then appears, with a
                        // get_version_name poll every 5000 ms starting after 25000 ms.
                        if(update[1].substring(8).equals("Successful")){
                            progressDialogDownload.dismiss();
                            quearyUpdateProgress.cancel();
                            editor = registerPrefs.edit();
                            editor.putBoolean(device.getProfile().getRegistrationId() + "-Fromforceupdate",false).apply();
                            editor.commit();
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialogRebooting = new ProgressDialog(getActivity());
                                        progressDialogRebooting.setMessage("Rebooting");
                                        progressDialogRebooting.setIndeterminate(false);
                                        progressDialogRebooting.setCancelable(false);
                                        progressDialogRebooting.show();
                                        quearyserveronline = new Timer();
                                        quearyserveronline.schedule(new PetcamSettingsFragment.QueryServerOnline(), 25000, 5000);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();
    }
    /**
     * One reboot-poll tick on a new thread that asks the local camera for get_version_name. res
     * stays empty when the camera is not local, so that tick changes nothing and the poll goes on.
     */
    private void queryServerOnline() {
        Runnable runn = new Runnable() {
            public void run()
            {
                if (device != null) {
                    String cmd = "get_version_name";
                    String res = "";
                    PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                    if(PetcamPlayer.isInLocal(device)) {
                        String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                        if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                            Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                        }
                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                device_address_port, "/?action=command&command=", cmd));
                    }
                    // The first reply containing the command name ends the poll. For
                    // get_version_name: 1.3.0, skipping the name and two more characters leaves
                    // 1.3.0, which row 7 shows with the value Updated.
                    if (res != null && res.contains("get_version_name")) {
                        Log.i("DevLog", "qwert" + res);
                        res = res.substring("get_version_name".length() + 2);
                        progressDialogRebooting.dismiss();
                        quearyserveronline.cancel();
                        o = mainListView.getItemAtPosition(7);
                        fullObject = (SearchResults) o;
                        fullObject.setRight(settings[7] + res);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        fullObject.setLeft("Updated");
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();

    }
    /**
     * Asks for get_version over local HTTP without the isInLocal check the other queries make; the
     * text after get_version and two more characters is stored in versionCode.
     */
    private void queryVersionCode()
    {
        Runnable runn = new Runnable() {
            public void run()
            {
                if (device != null) {
                    String res = null;
                    String cmd = "get_version";

                    String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                    if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                        Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                    }
                    res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                            device_address_port, "/?action=command&command=", cmd));

                    if (res != null && res.startsWith("get_version")) {

                        res = res.substring("get_version".length()+2);

                        versionCode = res;
                        Object o = mainListView.getItemAtPosition(6);
                        SearchResults results = (SearchResults)o;
                    }
                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();
    }
    /**
     * Battery query on a new thread: local HTTP when isInLocal, otherwise stun2 with the saved
     * portal token. With no token no request is sent and nothing changes.
     */
    private void queryBatteryLevel()
    {
        Runnable runn = new Runnable() {
            public void run()
            {
                if (device != null) {
                    String res = null;
                    String cmd = "get_batt";
                    PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                    if(PetcamPlayer.isInLocal(device)) {
                        String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                        if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                            Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                        }
                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                device_address_port, "/?action=command&command=", cmd));
                    }
                    else { // STUN
                        // The stun2 path takes the query string without the leading /? used in the
                        // HTTP address.
                        cmd = "action=command&command=" + cmd; // for stun2 method

                        SharedPreferences settings = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                        String saved_token = settings.getString("string_PortalToken", null);
                        if (saved_token != null) {
                            res = UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token, device.getProfile().getRegistrationId(), cmd);
                        }
                    }
                    // For get_batt: 73 the value is 73: batLevel becomes 73, the text is cached
                    // under the registration id plus 6B, and row 6 shows 73%. parseInt needs a
                    // plain integer after the prefix.
                    if (res != null && res.startsWith("get_batt")) {

                        res = res.substring("get_batt" .length()+2);

                        batteryLevel = res;
                        batLevel = Integer.parseInt(batteryLevel);

                        editor = GprsValue.edit();
                        editor.putString(device.getProfile().getRegistrationId() + "6B", batteryLevel).apply();
                        editor.commit();
                        Log.i("DevLog", "batbat" + batteryLevel);
                        Object o = mainListView.getItemAtPosition(6);
                        SearchResults fullObject = (SearchResults)o;
                        fullObject.setLeft(batteryLevel+"%");
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();
    }
    /**
     * Holds one manifest address. exists checks it with HEAD, while fetchXML downloads and parses
     * it on a thread of its own and reports the end through parsingComplete.
     */
    public class HandleXML {

        /**
         * Defaults are the tag names themselves; a failed parse leaves versionName at this text,
         * which the digit check in queryVersionOta rejects.
         */
        private String versionName = "versionName";
        private String versionCode = "versionCode";
        private String urlString = null;
        /**
         * Inverted meaning: true until the fetch has ended, parsed or failed, then false.
         * Callers wait while it is true.
         */
        public volatile boolean parsingComplete = true;

        public HandleXML(String url){
            this.urlString = url;
        }

        public String getVersionName(){
            return versionName;
        }

        /**
         * Walks the pull events, remembering the last text; at a closing versionName or
         * versionCode tag that text becomes the field's value. For
         * <versionName>1.3.0</versionName> it stores 1.3.0.
         */
        public void parseXMLAndStoreIt(XmlPullParser myParser) {
            int event;
            text = null;
            try {
                event = myParser.getEventType();

                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myParser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            break;
                        case XmlPullParser.TEXT:
                            text = myParser.getText();
                            Log.i("DevLog : : : : Txt", text);
                            break;
                        case XmlPullParser.END_TAG:

                            if (name.equals("versionName")) {
                                versionName = text;
                            } else if (name.equals("versionCode")) {
                                versionCode = text;
                            }
                            break;
                    }
                    event = myParser.next();
                }
                parsingComplete = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Sets isExist from a HEAD request: true only for status 200. Redirects are not followed,
         * so a 3xx counts as missing, and any exception sets false.
         */
        public void exists() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setFollowRedirects is static and changes the default for every
                        // HttpURLConnection created afterwards in the process.
                        HttpURLConnection.setFollowRedirects(false);
                        HttpURLConnection con =
                                (HttpURLConnection) new URL(urlString).openConnection();
                        con.setRequestMethod("HEAD");
                        isExist = con.getResponseCode() == HttpURLConnection.HTTP_OK;

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        isExist = false;
                    }

                }
            });

            // Runs on the caller's worker thread, so that isExist is known when it is read.
            thread.run();

        }

        /**
         * Starts a thread that GETs the manifest with a 15000 ms connect and a 10000 ms read
         * timeout and feeds the stream to parseXMLAndStoreIt.
         */
        public void fetchXML() {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(urlString);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);

                        // Starts the query
                        conn.connect();
                        InputStream stream = conn.getInputStream();
                        xmlFactoryObject = XmlPullParserFactory.newInstance();
                        myparser = xmlFactoryObject.newPullParser();
                        // Namespaces are off, so getName returns plain tag names like versionName.
                        myparser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        myparser.setInput(stream, null);

                        parseXMLAndStoreIt(myparser);
                        Log.i("DevLog : parset",myparser.toString());
                        stream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Also when the fetch or the parse failed, so that callers stop waiting.
                    parsingComplete = false;
                }
            });

            thread.start();
        }
    }
    /**
     * One list row: right is the label, left is the value drawn beside it.
     */
    class SearchResults {
        private String right ="";
        private String left ="";

        public void setRight(String right) {
            this.right = right;
        }
        public String getRight() {
            return right;
        }
        public void setLeft(String left) {
            this.left = left;
        }
        public String getLeft() {
            return left;
        }
    }
    /**
     * Appends the eight rows, in label order 0 to 7, to results and returns that same list. Rows 0
     * to 2 show >, rows 3 to 5 start empty, row 6 shows batteryLevel with %, and row 7 shows
     * Available.
     */
    private ArrayList<SearchResults> GetSearchResults(){

        SearchResults setResult = new SearchResults();
        setResult.setRight(settings[0]);
        setResult.setLeft(">");
        results.add(setResult);
        SearchResults setResult1 = new SearchResults();
        setResult1.setRight(settings[1]);
        setResult1.setLeft(">");
        results.add(setResult1);
        SearchResults setResult2 = new SearchResults();
        setResult2.setRight(settings[2]);
        setResult2.setLeft(">");
        results.add(setResult2);
        SearchResults setResult3 = new SearchResults();
        setResult3.setRight(settings[3]);
        setResult3.setLeft("");
        results.add(setResult3);
        SearchResults setResult4 = new SearchResults();
        setResult4.setRight(settings[4]);
        setResult4.setLeft("");
        results.add(setResult4);
        SearchResults setResult5 = new SearchResults();
        setResult5.setRight(settings[5]);
        setResult5.setLeft("");
        results.add(setResult5);
        SearchResults setResult6 = new SearchResults();
        setResult6.setRight(settings[6]);
        // batteryLevel is still a single space here, so the row starts as a space followed by %.
        setResult6.setLeft(batteryLevel+"%");
        results.add(setResult6);
        SearchResults setResult7 = new SearchResults();
        setResult7.setRight(settings[7]);
        // Starts as Available, which the click handler treats as an update on offer until
        // queryVersionOta overwrites it.
        setResult7.setLeft("Available");
        results.add(setResult7);
        return results;
    }
    /**
     * Draws each row from the shared list; row views are built on first use and then reused
     * through the ViewHolder kept in the view's tag.
     */
    class MyCustomBaseAdapter extends BaseAdapter {
        private ArrayList<SearchResults> searchArrayList;

        private LayoutInflater mInflater;

        public MyCustomBaseAdapter(Context context, ArrayList<SearchResults> results) {
            searchArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return searchArrayList.size();
        }
        public Object getItem(int position) {
            return searchArrayList.get(position);
        }

        /**
         * The position serves as the id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, so the layout parameters on the row layout's root are
                // not applied.
                convertView = mInflater.inflate(R.layout.petcam_settings_rowlist, null);
                holder = new ViewHolder();
                holder.txtRight = (TextView) convertView.findViewById(R.id.text_right);
                holder.txtLeft = (TextView) convertView.findViewById(R.id.text_left);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtRight.setText(searchArrayList.get(position).getRight());
            holder.txtLeft.setText(searchArrayList.get(position).getLeft());

            return convertView;
        }
        class ViewHolder {
            TextView txtRight;
            TextView txtLeft;
        }
    }
    /**
     * Timer tasks that only start the matching query; each query starts its own thread, so a tick
     * does not wait for the network.
     */
    private class QueryUpdateStatus extends TimerTask {
        public void run() {
            QueryUpdateProgress();
        }
    }
    private class QueryServerOnline extends TimerTask {
        public void run() {
            queryServerOnline();
        }
    }
    private class QueryVersionFromOta extends TimerTask {
        public void run() {
            queryVersionOta();
        }
    }
    /**
     * Runs on a new thread: checks the manifest with HEAD, downloads and parses it if it exists,
     * then compares its version with the camera's and sets row 7 to Available or Updated.
     */
    private void queryVersionOta() {
        Runnable runn = new Runnable() {
            public void run() {

                // exists runs its request on this thread, so isExist is set before the next line
                // reads it.
                otaManifest.exists();
                if(isExist) {
                    otaManifest = new HandleXML(url1);
                    otaManifest.fetchXML();
                    // Wait until the parser thread has finished
                    while (otaManifest.parsingComplete) ;
                    // A failed fetch or parse leaves versionName at its default, and the OTA
                    // version parts keep their previous values, as when isExist is false.
                    if (otaManifest.getVersionName().matches("\\d+\\.\\d+\\.\\d+.*")) {
                    versionNameOtaFirstIndex = Integer.parseInt(otaManifest.getVersionName().split("\\.")[0]);
                    versionNameOtaSecondIndex = Integer.parseInt(otaManifest.getVersionName().split("\\.")[1]);
                    versionNameOtaThirdIndex = Integer.parseInt(otaManifest.getVersionName().split("\\.")[2]);
                    }

                }

                // Available when the manifest's version is above the camera's, compared part by
                // part from the first (so 1.3.0 is above 1.2.5).
                if (versionNameOtaFirstIndex != versionNameCmdFirst ? versionNameOtaFirstIndex > versionNameCmdFirst
                        : versionNameOtaSecondIndex != versionNameCmdSecond ? versionNameOtaSecondIndex > versionNameCmdSecond
                        : versionNameOtaThirdIndex > versionNameCmdThird) {
                    o = mainListView.getItemAtPosition(7);
                    fullObject = (SearchResults) o;
                    fullObject.setLeft("Available");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }else{
                    // Reached when the versions are equal or the camera's is higher; with no
                    // manifest the OTA parts stay 0, so 0.0.0 against 1.2.5 lands here.
                    o = mainListView.getItemAtPosition(7);
                    fullObject = (SearchResults)o;
                    fullObject.setLeft("Updated");
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();
    }
    /**
     * Timer task used once in onCreateView for an available camera: starts the memory, battery and
     * version queries.
     */
    private class QueryTemperatureTask extends TimerTask {
        public void run() {
            queryMemory();
            queryBatteryLevel();
            queryVersionCode();
        }
    }
    /**
     * Memory query on a new thread, by local HTTP or by stun2 with the portal token, as in
     * queryBatteryLevel.
     */
    private void queryMemory()
    {
        Runnable runn = new Runnable() {
            public void run() {
                if (device != null) {
                    String res = null;
                    String cmd = "sd_card_free";
                    PetcamPlayer parentFragment = (PetcamPlayer) getParentFragment();
                    if(PetcamPlayer.isInLocal(device)) {
                        String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                        if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                            Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                        }
                        res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                device_address_port, "/?action=command&command=", cmd));
                    }else {
                        cmd = "action=command&command=" + cmd; // for stun2 method

                        SharedPreferences settings = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                        String saved_token = settings.getString("string_PortalToken", null);
                        if (saved_token != null) {
                            res = UDTRequestSendRecvTask.sendRequest_via_stun2(saved_token, device.getProfile().getRegistrationId(), cmd);
                        }
                    }
                    // Skips the command name and the next ten characters, then shows the rest with
                    // % on row 5 and caches it under the registration id plus 6C.
                    if (res != null && res.startsWith("sd_card_free")) {
                        res = res.substring("sd_card_free" .length()+10);

                        memoryLevel = res;
                        editor = GprsValue.edit();
                        editor.putString(device.getProfile().getRegistrationId() + "6C", memoryLevel).apply();
                        editor.commit();

                        Object o = mainListView.getItemAtPosition(5);
                        SearchResults fullObject = (SearchResults)o;
                        fullObject.setLeft(memoryLevel+"%");
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        };
        Thread worker = new Thread(runn);
        worker.start();
    }
    /**
     * Adds the menu that holds the remove-camera item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_petcam_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Picks the removal path by the phone's current network: an SSID containing PetCamera- means
     * the camera's own network. Other items fall through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WifiManager mng = (WifiManager) getActivity().getSystemService(
                Context.WIFI_SERVICE);
        String currentSSID = mng.getConnectionInfo().getSSID();
        if (item.getItemId() == R.id.remove_camera_actionbar_item) {
            if(currentSSID.contains("PetCamera-") || currentSSID.contains("PetCamera-")) {
                removeDialogShowing = true;
                showRemoveDialogWifiDirect();
            }else{
                removeDialogShowing = true;
                showRemoveDialog();
            }
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Ordinary removal: after Yes, RemoveDeviceTask runs on the thread pool with the registration
     * id and apiKey under an uncancellable progress dialog. Result 1 leaves the screen through
     * onBackPressed; any other result shows a failure message. Nothing happens on completion if
     * the fragment has no activity by then.
     */
    private void showRemoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.remove_camera_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface mDialog, int whichButton) {
                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage(getActivity().getString(R.string.removing_camera));
                                progressDialog.show();
                                RemoveDeviceTask deleteDeviceTask = new RemoveDeviceTask(new RemoveDeviceTask.onDeleteTaskCompleted() {
                                    @Override
                                    public void onDeleteTaskCompleted(int result) {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            progressDialog.dismiss();
                                            if (mDialog != null) {
                                                mDialog.dismiss();
                                                removeDialogShowing = false;
                                            }
                                            if (result == 1) {
                                                activity.onBackPressed();
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setMessage(R.string.remove_camera_failed);
                                                builder.create().show();
                                            }
                                        }
                                    }
                                });
                                deleteDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device.getProfile().getRegistrationId(), apiKey);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                removeDialogShowing = false;
                            }
                        });
        AlertDialog removeConfirmDialog = builder.create();
        // Back can close the question; a touch outside cannot.
        removeConfirmDialog.setCancelable(true);
        removeConfirmDialog.setCanceledOnTouchOutside(false);
        removeConfirmDialog.setTitle(R.string.remove_camera);
        removeConfirmDialog.show();
    }
    /**
     * Removal from the camera's own network: after Yes, clear_data goes to the camera on a worker
     * thread, and its reply is only logged. 5000 ms later, whatever the reply, string_currentSSID
     * is set back to the saved string_lastSSID and the phone rejoins that network. The server-side
     * delete follows only after that rejoin, in connectToWifi.
     */
    private void showRemoveDialogWifiDirect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.remove_camera_confirm)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface mDialog, int whichButton) {
                                progressDialogRemove = new ProgressDialog(getActivity());
                                progressDialogRemove.setIndeterminate(true);
                                progressDialogRemove.setCancelable(false);
                                progressDialogRemove.setMessage(getActivity().getString(R.string.removing_camera));
                                progressDialogRemove.show();
                                Thread thread = new Thread(new Runnable() {
                                    @Override public void run() {
                                            String res = null;
                                            String device_address_port = device.getProfile().getDeviceLocation().getLocalIp() + ":8080";
                                            if (device.getProfile().getDeviceLocation().getLocalPort1() != null) {
                                                Log.v("PORTTEST", device.getProfile().getDeviceLocation().getLocalPort1());
                                            }
                                          String cmd = "clear_data";

                                           res = PetCamDeviceCommunicator.webrequest(String.format("%1$s%2$s%3$s%4$s", "http://",
                                                device_address_port, "/?action=command&command=", cmd));
                                        Log.i("DevLog", String.valueOf(res));

                                    }

                                });
                                thread.start();
                                // The delay runs from the tap, not from the end of the clear_data
                                // request.
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                                                String ssid = settings.getString("string_lastSSID", "");
                                                settings.edit().putString("string_currentSSID", ssid).apply();
                                                connectToWifi(getActivity(), ssid);
                                            }
                                        });
                                    }
                                }, 5000);


                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                                removeDialogShowing = false;
                            }
                        });
        AlertDialog removeConfirmDialog = builder.create();
        removeConfirmDialog.setCancelable(true);
        removeConfirmDialog.setCanceledOnTouchOutside(false);
        removeConfirmDialog.setTitle(R.string.remove_camera);
        removeConfirmDialog.show();
    }
    /**
     * Rejoins ssid through ConnectToNetworkTask and reacts to its messages. CHOOSE_NETWORK_TIMEOUT
     * opens ConnectToNetworkActivity so the user can pick; USER_CAN_CHOOSE_NETWORK deletes the
     * device, logs the user out and finishes the activity with SHOULD_EXIT_NOW_YES.
     */
    private void connectToWifi(Activity activity, String ssid) {
        final String check_SSID_w_quote = '"' + ssid + '"';
        WifiManager w = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        List <WifiConfiguration> wcs = w.getConfiguredNetworks();

        Handler.Callback h = new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case CHOOSE_NETWORK_TIMEOUT:
                        Intent entry = new Intent(getActivity(), ConnectToNetworkActivity.class);
                        startActivityForResult(entry, REQ_CONNECT_TO_NETWORK);
                        break;
                    case USER_CAN_CHOOSE_NETWORK:

                        // Deletes the camera by registration id and apiKey; on completion,
                        // whatever the result, it dismisses the removal progress, logs the user
                        // out and finishes the activity.
                        final RemoveDeviceTask deleteDeviceTask = new RemoveDeviceTask(new RemoveDeviceTask.onDeleteTaskCompleted() {
                            @Override
                            public void onDeleteTaskCompleted(int result) {
                                Log.i("DevLog", "Delete");
                                progressDialogRemove.dismiss();
                                ((MainActivity)getActivity()).onUserLogout();
                                getActivity().setResult(PetcamPlayer.SHOULD_EXIT_NOW_YES);
                                SharedPreferences settings = getActivity().getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                                final String saved_token = settings.getString("string_PortalToken", null);
                                getActivity().finish();
                            }
                        });
                        deleteDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device.getProfile().getRegistrationId(), apiKey);
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        };

        // The Handler binds to the calling thread's Looper; this method is called from the UI
        // thread, so the callback runs there.
        connectHandler = new Handler(h);
        ConnectToNetworkTask connect_task = new ConnectToNetworkTask(getActivity(), connectHandler);
        connect_task.dontRemoveFailedConnection(true);
        connect_task.setIgnoreBSSID(true);
        // Only the first configured network whose quoted name matches, ignoring case, is tried;
        // with no match no task runs and the removal progress dialog stays up.
        for (WifiConfiguration wc : wcs) {
            if (wc.SSID != null) {
                // Configured SSIDs are stored with surrounding quotes
                if (wc.SSID.equalsIgnoreCase(check_SSID_w_quote)) {
                    connect_task.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, wc);
                    break;
                }
            }
        }
    }
}
