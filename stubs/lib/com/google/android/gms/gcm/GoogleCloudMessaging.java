/*
 * Stand-in for Google Cloud Messaging (not served on Maven Central): register hands out a made-up
 * registration id without any network call, and getMessageType reads the type a GCM intent
 * carries ("gcm" when it carries none, as for a plain message; none for an intent that is not a
 * GCM delivery). A push reaches the app as GCM delivers it: an ordered broadcast of
 * RECEIVE_ACTION to the app's package category, the message's fields as string extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return "standin-" + senderIds[0] + "-" + UUID.randomUUID();
    }

    public String getMessageType(Intent intent) {
        if (!RECEIVE_ACTION.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
