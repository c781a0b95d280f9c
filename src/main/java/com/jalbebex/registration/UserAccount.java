package com.jalbebex.registration;

import android.content.Context;
import android.content.SharedPreferences;

import base.hubble.meapi.User;
import base.hubble.meapi.user.UserInformation;

import com.jalbebex.devicecommunication.DeviceSingleton;
import com.obbefen.registration.FunnyException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLContext;

/**
 * The logged-in account. sync_user_data runs after log-in, off the main thread: it checks the
 * token with the server and loads the account's cameras from it.
 */
public class UserAccount {
    private final String userToken;
    private final Context mContext;

    public UserAccount(String userToken, File externalFilesDir, SSLContext sslContext, Context context) {
        this.userToken = userToken;
        this.mContext = context;
    }

    /**
     * @throws FunnyException when the server answers but refuses the token
     * @throws IOException when the server cannot be reached
     */
    public void sync_user_data() throws IOException {
        UserInformation info = User.getUserInfo(userToken);
        if (info == null || !info.isSucceed()) {
            throw new FunnyException();
        }
        SharedPreferences mSharedPrefs = mContext.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
        mSharedPrefs.edit().putString("string_PortalUsrId", info.getName()).commit();
        DeviceSingleton.INSTANCE$.init(userToken, mContext);
        try {
            DeviceSingleton.INSTANCE$.update(false).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
    }
}
