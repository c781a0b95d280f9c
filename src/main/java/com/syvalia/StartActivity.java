/*
 * Reads the portal token saved in the private MBP_SETTINGS preferences and opens one of two
 * screens, giving the sync screen the token and a logged-in flag, then closes itself.
 */
package com.syvalia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import base.hubble.constants.Login;

import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.UserLoginActivity;

/**
 * Launcher: with a stored portal token the post-login sync starts at once, otherwise the log-in
 * screen opens.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences mSharedPrefs = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        String token = mSharedPrefs.getString("string_PortalToken", null);
        Intent i;
        if (token != null) {
            i = new Intent(this, UserLoginActivity.class);
            i.putExtra(Login.bool_isLoggedIn, true);
            i.putExtra(Login.STR_USER_TOKEN, token);
        } else {
            i = new Intent(this, LoginOrRegistrationActivity.class);
        }
        startActivity(i);
        // finish() takes this screen off the back stack, so Back from the next screen does not
        // land on this launcher, which has no layout of its own.
        finish();
    }
}
