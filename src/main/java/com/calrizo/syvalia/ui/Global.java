/*
 * Reads the saved portal token from the MBP_SETTINGS preferences, returning null when the context
 * is null or no token is stored.
 */
package com.calrizo.syvalia.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class Global {
	public static String getApiKey(Context ctx){


		if (ctx != null) {
            SharedPreferences mSharedPrefs = ctx
                    .getSharedPreferences("MBP_SETTINGS", ctx.MODE_PRIVATE);
            String Token = mSharedPrefs.getString("string_PortalToken",
                    null);
            return Token;}


		return null;
	}
}
