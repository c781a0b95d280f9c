package base.hubble.meapi.device;

import android.os.AsyncTask;

import base.hubble.IAsyncTaskCommonHandler;
import base.hubble.meapi.Device;

import java.io.IOException;

/**
 * Sends an offline command through the server. Parameters, in order: token, registration id,
 * command key, value, app id. The handler gets a GPRSSendCommandResponse; when the server could
 * not be reached, its message says why.
 */
public class GPRSAsynTask extends AsyncTask<String, Void, Object> {

    private final IAsyncTaskCommonHandler handler;

    public GPRSAsynTask(IAsyncTaskCommonHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        handler.onPreExecute();
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            return Device.sendGPRSCommand(params[0], params[1], params[2], params[3], params[4]);
        } catch (IOException e) {
            GPRSSendCommandResponse failed = new GPRSSendCommandResponse(params[2], null);
            failed.setMessage(String.valueOf(e));
            return failed;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        handler.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        handler.onCancelled();
    }
}
