package com.syvalia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import base.hubble.Api;
import base.hubble.meapi.PublicDefines;

import com.activeandroid.ActiveAndroid;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the database, the server address and the image loader before any screen. The server
 * address is the MBP_SETTINGS value "string_ServerUrl" when one is stored, so one setting points
 * both the REST service and the JSON requests at a server; "string_TalkbackServerUrl" points the
 * talkback relay calls the same way.
 */
public class PetCamApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
        SharedPreferences mSharedPrefs = getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        PublicDefines.setServerURL(mSharedPrefs.getString("string_ServerUrl", PublicDefines.SERVER_URL));
        PublicDefines.RELAY_TALKBACK_SERVER_URL = mSharedPrefs.getString("string_TalkbackServerUrl", PublicDefines.RELAY_TALKBACK_SERVER_URL);
        Api.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
