package com.jalbebex.registration.tasks;

import android.os.AsyncTask;

import com.jalbebex.devicecommunication.DeviceSingleton;

import base.hubble.meapi.Device;
import base.hubble.meapi.SimpleJsonResponse;

/**
 * Removes a camera from the account on the server, then reloads the app's camera list so the camera
 * is gone from it. Parameters: registration id, api key. The listener hears 1 when the camera was
 * removed, 0 otherwise, on the main thread.
 */
public class RemoveDeviceTask extends AsyncTask<String, Void, Integer> {

    public interface onDeleteTaskCompleted {
        void onDeleteTaskCompleted(int result);
    }

    private final onDeleteTaskCompleted listener;

    public RemoveDeviceTask(onDeleteTaskCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            SimpleJsonResponse response = Device.delete(params[1], params[0]);
            if (response == null || !response.isSucceed()) {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
        try {
            DeviceSingleton.INSTANCE$.update(false).get();
        } catch (Exception e) {
            // removed all the same; the list catches up on its next refresh
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onDeleteTaskCompleted(result);
    }
}
