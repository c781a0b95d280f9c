/*
 * Shows a loading screen and, when the launching intent carries isLoggedIn with a userToken,
 * builds a UserAccount and syncs user data off the main thread. The result then leads to
 * MainActivity, to LoginOrRegistrationActivity, or to a numbered dialog. onCreate runs first: it
 * checks Play Services and, if the stored GCM id is missing or was saved under another
 * versionCode, registers in an AsyncTask, reports the device to the backend and saves the id. The
 * MBP_SETTINGS preferences are shared across these steps: they hold the portal token and user, the
 * bool_autoShowCamList flag that onStart sets and the sync consumes, and the GCM id with its
 * appVersion. onCreateDialog builds dialogs 1 to 4; the OK button on each error dialog clears the
 * token and user and returns to the login screen.
 */
package com.obbefen.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import base.hubble.Api;
import base.hubble.Models;

import com.crittercism.app.Crittercism;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalbebex.helpers.AsyncPackage;
import com.jalbebex.petcam.R;
import com.jalbebex.registration.UserAccount;
import com.calrizo.syvalia.ui.MainActivity;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * Login activity for user
 */
public class UserLoginActivity extends ActionBarActivity {
    /**
     * Passed as-is to the UserAccount constructor in onStart.
     */
    private SSLContext ssl_context;
    /**
     * MBP_SETTINGS preferences; several methods reassign it before use, and checkPlayServices
     * relies on onCreate having set it.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Reused in onStart to clear the GPRS and ptt preference files one after another.
     */
    SharedPreferences.Editor editor;
    /**
     * Taken from the userToken extra and read by the background runnable.
     */
    private String usrToken;
    /**
     * Loader animation; stays null when the layout has no imageLoader view.
     */
    private AnimationDrawable anim;

    /**
     * GCM registration id, either restored from preferences or returned by register().
     */
    private String regid;
    private SharedPreferences pref;
    private GoogleCloudMessaging gcm;
    public String MyLOCATIONPREFERENCES = "location";
    SharedPreferences locationvalues;
    SharedPreferences GprsValue;
    String GprsPrefs = "gprsPrefs";
    String ptt = "ptt";

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent result) {
    }

    /**
     * Play Services is checked here, before onStart first sets bool_autoShowCamList, so the
     * missing-services alert can appear while that flag is still false.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mSharedPrefs = this.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        // Tags crash reports with the stored portal user, or an empty name when none is stored.
        Crittercism.setUsername(mSharedPrefs.getString("string_PortalUsr", ""));
        locationvalues = this.getSharedPreferences(MyLOCATIONPREFERENCES,	Context.MODE_PRIVATE);
        GprsValue = this.getSharedPreferences(GprsPrefs, Context.MODE_PRIVATE);
        pref = this.getSharedPreferences(ptt, Context.MODE_PRIVATE);

        if (checkPlayServices()) {
            registerWithGCM();
        }
    }

    @Override
    protected void onStart() {
        // Each start forces bool_autoShowCamList to true; the success step of the sync later
        // removes it and opens MainActivity.
        super.onStart();
        mSharedPrefs = this.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        boolean shouldAutoConnect = mSharedPrefs.getBoolean("bool_autoShowCamList", false);
        if(!shouldAutoConnect){
            SharedPreferences.Editor autoShowCamList = mSharedPrefs.edit();
            autoShowCamList.putBoolean("bool_autoShowCamList", true);
            autoShowCamList.apply();
        }
        // The layout is inflated on every start, so the loader is looked up again afterwards.
        setContentView(R.layout.bb_is_first_screen);

        ImageView loader = (ImageView) findViewById(R.id.imageLoader);
        if (loader != null) {
            loader.setBackgroundResource(R.drawable.loader_anim1);
            loader.setVisibility(View.VISIBLE);
            anim = (AnimationDrawable) loader.getBackground();
            anim.start();
        }

        // Both the GPRS and ptt preference files are wiped on every start; commit writes them
        // synchronously before the sync begins.
        editor = GprsValue.edit();
        editor.clear();
        editor.commit();
        editor = pref.edit();
        editor.clear();
        editor.commit();

        // Without extras, or when isLoggedIn is absent or false, nothing else runs and the screen
        // stays on the loader.
        Bundle validInfo = getIntent().getExtras();
        if (validInfo != null) {
            boolean isLoggedIn = validInfo.getBoolean("isLoggedIn");
            if (isLoggedIn) {
                usrToken = validInfo.getString("userToken");

                // The body does network and storage work; each UI change inside it is posted back
                // with runOnUiThread.
                Runnable r = new Runnable() {
                    @Override
                    public void run () {
                        UserAccount online_user;
                        try {
                            // If building the account fails with any exception, dialog 4 is shown
                            // and the sync stops.
                            online_user = new UserAccount(usrToken, getExternalFilesDir(null), ssl_context, UserLoginActivity.this);
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    showDialog(4);
                                }
                            });
                            return;
                        }
                        try {
                            WifiManager mng = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            String currentSSID = mng.getConnectionInfo().getSSID();
                            String petcamSSID = mSharedPrefs.getString("string_currentSSID","");
                            // On a PetCamera- network whose SSID does not contain the stored
                            // string_currentSSID, the user is logged out and sent to the login
                            // screen. A matching camera network skips sync_user_data and falls
                            // through to the success step.
                            if (currentSSID.contains("PetCamera-") && currentSSID.contains("PetCamera-")){
                                if (!currentSSID.contains(petcamSSID)){
                                    // Remove current account user's data
                                    SharedPreferences settings = getSharedPreferences(
                                            "MBP_SETTINGS", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.remove("string_PortalToken");
                                    editor.remove("string_PortalUsr");
                                    editor.commit();
                                    Intent i1 = new Intent(UserLoginActivity.this,LoginOrRegistrationActivity.class);
                                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i1);
                                    finish();
                                    return;
                                }
                            }else{
                                // Outcomes of sync_user_data: a FunnyException leads to dialog 3,
                                // any other IOException to dialog 2, and a normal return to the
                                // success step below.
                                online_user.sync_user_data();
                            }
                        } catch (FunnyException e) {
                            // This clause must come before the IOException one because
                            // FunnyException is its subclass; in the reverse order the code would
                            // not compile.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    try {
                                        // Showing the dialog after the window has gone raises
                                        // BadTokenException or IllegalArgumentException, and both
                                        // are ignored here.
                                        showDialog(3);
                                    } catch (IllegalArgumentException | WindowManager.BadTokenException e) { }
                                }
                            }); return;
                        }
                        catch (IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    try {
                                        showDialog(2);
                                    } catch (IllegalArgumentException | WindowManager.BadTokenException e) { }
                                }
                            }); return;
                        }
                        // Success step: it runs only when neither catch clause has returned.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                try {
                                    // dismissDialog throws IllegalArgumentException if dialog 1
                                    // was never shown through showDialog; the catch absorbs that.
                                    dismissDialog(1);
                                } catch (IllegalArgumentException | WindowManager.BadTokenException e) { }
                                mSharedPrefs = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
                                boolean shouldAutoConnect = mSharedPrefs.getBoolean("bool_autoShowCamList", false);
                                // The flag is consumed before MainActivity opens with CLEAR_TOP.
                                // If the flag is already gone, the activity stays on the loader.
                                if(shouldAutoConnect){
                                    SharedPreferences.Editor autoShowCamList = mSharedPrefs.edit();
                                    autoShowCamList.remove("bool_autoShowCamList");
                                    autoShowCamList.apply();
                                    Intent i = new Intent(UserLoginActivity.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        });

                    }

                };

                // Hands the runnable to AsyncPackage to run.
                AsyncPackage.doInBackground(r);
            }
        }
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        // Restarts the loader animation each time the window gains focus, for example after
        // returning from another screen.
        if (hasFocus) {
            if (anim != null) {
                anim.start();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids other than 1 to 4 fall to default and return null.
        Dialog dialog = null;
        switch (id) {
            case 1:
                // Dialog 1 is an indeterminate progress dialog with enlarged text.
                ProgressDialog dialogBuilder = new ProgressDialog(this);
                Spanned  msg = Html
                        .fromHtml("<big>"
                                + getResources().getString(R.string.UserLoginActivity_updating) + "</big>");
                dialogBuilder.setMessage(msg);
                dialogBuilder.setIndeterminate(true);
                dialog = dialogBuilder;
                break;
            // Dialogs 2 and 3 show the same server-problem text, with dialog 3 adding a trailing
            // period, and have the same OK behaviour.
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(UserLoginActivity.this);
                msg = Html
                        .fromHtml("<big>"
                                + getString(R.string.there_are_some_problems_contacting_the_server_please_try_again_later_)
                                + "</big>");
                builder
                        .setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.OK),

                                new DialogInterface.OnClickListener() {
                                    // OK logs the user out: it removes the token and user name,
                                    // then reopens the login screen with CLEAR_TOP and finishes
                                    // this activity.
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Remove current user's data
                                        SharedPreferences settings = getSharedPreferences(
                                                "MBP_SETTINGS",
                                                Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.remove("string_PortalToken");
                                        editor.remove("string_PortalUsr");
                                        editor.commit();
                                        Intent i1 = new Intent(
                                                UserLoginActivity.this,
                                                LoginOrRegistrationActivity.class);
                                        i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i1);
                                        finish();
                                    }
                                });
                dialog = builder.create();
                break;
            case 3:
                builder = new AlertDialog.Builder(UserLoginActivity.this);
                msg = Html
                        .fromHtml("<big>"
                                + getString(R.string.there_are_some_problems_contacting_the_server_please_try_again_later_)
                                + ".</big>");
                builder
                        .setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Remove current user's data
                                        SharedPreferences settings = getSharedPreferences(
                                                "MBP_SETTINGS",
                                                Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.remove("string_PortalToken");
                                        editor.remove("string_PortalUsr");
                                        editor.commit();
                                        Intent i1 = new Intent(
                                                UserLoginActivity.this,
                                                LoginOrRegistrationActivity.class);
                                        i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i1);
                                        finish();
                                    }
                                });
                dialog = builder.create();
                break;
            // Dialog 4 is shown when the UserAccount cannot be built, and its text asks the user
            // to turn off USB storage.
            case 4:
                builder = new AlertDialog.Builder(UserLoginActivity.this);
                msg = Html
                        .fromHtml("<big>"
                                + getString(R.string.usb_storage_is_turned_on_please_turn_off_usb_storage_before_launching_the_application)
                                + "</big>");
                builder
                        .setMessage(msg)
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Only this dialog dismisses itself before logging out.
                                        dialog.dismiss();
                                        // Remove current user's data
                                        SharedPreferences settings = getSharedPreferences(
                                                "MBP_SETTINGS",
                                                Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.remove("string_PortalToken");
                                        editor.remove("string_PortalUsr");
                                        editor.commit();
                                        Intent i1 = new Intent(
                                                UserLoginActivity.this,
                                                LoginOrRegistrationActivity.class);
                                        i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i1);
                                        finish();
                                    }
                                });
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Register for GCM notifications
     */
    private void registerWithGCM() {
        // getRegistrationId reads mSharedPrefs, so the field is refreshed here first.
        mSharedPrefs = this.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(getApplicationContext());
        // An empty id means none is stored or it was stored under another versionCode; in either
        // case a new registration starts. Otherwise the stored id is kept and nothing is sent to
        // the backend.
        if (regid.isEmpty()) {
            Log.d("UserLoginActivity", "Registering for GCM in Background");
            registerInBackground();
        }
    }

    /**
     * Check for a valid installation of Google Play Services.
     * Return true if installed.
     */
    private boolean checkPlayServices() {
        boolean isInstalled = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // On failure the alert appears only while bool_autoShowCamList is false, and a
        // BadTokenException from show() is ignored. Either way the method returns false, so
        // onCreate skips GCM registration.
        if (resultCode != ConnectionResult.SUCCESS) {
            boolean shouldAutoConnect = mSharedPrefs.getBoolean("bool_autoShowCamList", false);
            if (!shouldAutoConnect) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.non_google_play_services)).setTitle(getString(R.string.missing_play_services)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                try {
                    builder.create().show();
                }catch (WindowManager.BadTokenException e){ }
            }
        }else{
            isInstalled = true;
        }
        return isInstalled;
    }

    /**
     * check if a registration id exists for gcm and app version is up to date
     */
    private String getRegistrationId(Context context) {
        Log.d("UserLoginActivity","Checking for correct GCM Registration");
        String registrationId = mSharedPrefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.d("UserLoginActivity","Registration not found.");
            return "";
        }
        // Trace: a stored id saved with appVersion 5, checked while versionCode is 6, returns "",
        // which forces a new registration after an upgrade.
        int registeredVersion = mSharedPrefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d("UserLoginActivity","App version changed.");
            return "";
        }
        Log.d("UserLoginActivity","No change to GCM Registration");
        return registrationId;
    }

    /**
     *  @return application's version code from the {@code PackageManager}
     */
    private static int getAppVersion(Context context) {
        try {
            // Looks up this app's own package, so a NameNotFoundException is rethrown unchecked
            // instead of being handled.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with Google Cloud Messaging in the background
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // msg holds the outcome text that is logged and returned.
                String msg = "";
                try {
                    // Falls back to the application context if registerWithGCM has not set gcm.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // register() is a blocking network call. If it throws an IOException, nothing
                    // is sent or stored, so the next onCreate finds no id and tries again.
                    regid = gcm.register(getString(R.string.gcm_project_number));
                    msg = "Device registered, gcm cloud registration id: " + regid;
                    while (regid == null) { Thread.sleep(100); }
                    // The backend is contacted before the id is stored.
                    // sendRegistrationIdToBackend catches its own exceptions, so the id is saved
                    // even when the backend calls failed.
                    sendRegistrationIdToBackend();
                    storeRegistrationId(getApplicationContext(), regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("UserLoginActivity", msg);
                return msg;
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the device with the portal API and then subscribes it to GCM notifications using
     * the id the API returns.
     */
    private void sendRegistrationIdToBackend() {
        SharedPreferences.Editor mEditor = mSharedPrefs.edit();
        // apiKey is null when no portal token is stored.
        String apiKey = mSharedPrefs.getString("string_PortalToken",null);
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("UserLoginActivity", "Android id: " + android_id);
        if (regid != null) {
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("UserLoginActivity", Log.getStackTraceString(e));
            }
            String software_version;
            if (pInfo == null) {
                // Used when this app's package info cannot be read.
                software_version = "00.00";
            } else {
                // Parentheses are stripped and the ends trimmed, so versionName "1.2 (34)" becomes
                // "1.2 34".
                software_version = pInfo.versionName.replace("(", "").replace(")", "").trim();
            }
            try {
                // Sends the device model, ANDROID_ID and cleaned version string together with the
                // portal token.
                Models.ApiResponse<Models.Registration> registerResponse = Api.getInstance().getService().registerApp(apiKey, Build.MODEL, android_id, software_version);
                Log.i("UserLoginActivity", registerResponse.getStatus());
                Log.i("UserLoginActivity", "1" + registerResponse.getMessage());
                // Only status "200" proceeds: it subscribes regid under the project name and
                // stores the returned id as long_push_notification_app_id.
                if (registerResponse != null && registerResponse.getStatus().equals("200")) {
                    String appUniqueId = getString(R.string.gcm_project_name);
                    Api.getInstance().getService().registerNotifications(apiKey, registerResponse.getData().getId(), "gcm", regid, appUniqueId);
                    mEditor.putLong("long_push_notification_app_id",registerResponse.getData().getId()).apply();
                    Log.d("UserLoginActivity", "Successfully registered for GCM notifications");
                }
            } catch (Exception e) {
                Log.e("UserLoginActivity", "Error registering for notifications: " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The current versionCode is saved with the id so that getRegistrationId can detect an
        // upgrade and register again.
        int appVersion = getAppVersion(context);
        Log.i("UserLoginActivity", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }
}
