package com.jalbebex.registration.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalbebex.registration.interfaces.IChangeNameCallBack;

import base.hubble.meapi.Device;
import base.hubble.meapi.JsonResponse;

/**
 * Renames a camera on the server. Parameters: api key, new name, registration id. The callback
 * hears the outcome on the main thread, unless the activity has finished by then.
 */
public class ChangeNameTask extends AsyncTask<String, Void, Boolean> {

    private final Activity activity;
    private final IChangeNameCallBack callBack;

    public ChangeNameTask(Activity activity, IChangeNameCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            JsonResponse response = Device.changeCameraName(params[0], params[2], params[1]);
            return response != null && response.isSucceed();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean renamed) {
        if (activity.isFinishing()) {
            return;
        }
        if (renamed) {
            callBack.update_cam_success();
        } else {
            callBack.update_cam_failed();
        }
    }
}
