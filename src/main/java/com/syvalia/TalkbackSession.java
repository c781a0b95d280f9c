package com.syvalia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.widget.Toast;

import base.hubble.PublicDefineGlob;
import base.hubble.meapi.device.CreateTalkbackSessionResponse;
import base.hubble.meapi.device.StartTalkbackResponse;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.obbefen.PCMRecorder;

/**
 * Talking to a camera from the phone, for a fragment with a talk button. A camera on the local
 * network is streamed to directly. A remote one goes through a talkback relay: the server creates
 * a talkback session (session key and stream id), the relay is started for it and tells its
 * address, and the recorder streams there. The session is kept in MBP_SETTINGS so it is reused
 * when the fragment comes back for the same camera.
 *
 * Steps: 0 idle, 1 creating a new session after the relay lost the old one, 2 session created,
 * 3 relay known, 4 talking.
 */
public class TalkbackSession implements Handler.Callback {

    /** The fragment shows the step: 0 idle, 4 talking. */
    public interface Listener {
        void onStepChanged(int step);
    }

    private final Fragment fragment;
    private final Device device;
    private final Listener listener;
    private final PCMRecorder pcmRecorder;

    private boolean talkback_enabled;
    private int currentStep = 0;
    private String sessionKey;
    private String streamId;
    private String relayServerIp;
    private int relayServerPort = -1;

    /**
     * Call on the UI thread: the recorder's messages come back on the calling thread's looper.
     */
    public TalkbackSession(Fragment fragment, Device device, Listener listener) {
        this.fragment = fragment;
        this.device = device;
        this.listener = listener;
        String httpPass = String.format("%s:%s", PublicDefineGlob.DEFAULT_BASIC_AUTH_USR, PublicDefineGlob.DEFAULT_CAM_PWD);
        String port = device.getProfile().getDeviceLocation().getLocalPort1();
        pcmRecorder = new PCMRecorder(device.getProfile().getDeviceLocation().getLocalIp(),
                Integer.parseInt(port != null ? port : PublicDefineGlob.DEFAULT_DEVICE_PORT), httpPass,
                PublicDefineGlob.DEFAULT_AUDIO_PORT, new Handler(this));
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public boolean isTalkBackEnabled() {
        return talkback_enabled;
    }

    /**
     * Takes back the session saved for this camera, when all of it was saved; a session saved for
     * another camera is forgotten.
     */
    public void restore() {
        SharedPreferences settings = prefs();
        if (settings == null) {
            return;
        }
        String savedRegId = settings.getString(PublicDefineGlob.PREFS_SAVED_TALKBACK_CAMERA_REG_ID, null);
        String ip = settings.getString(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_IP, null);
        int port = settings.getInt(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_PORT, -1);
        String key = settings.getString(PublicDefineGlob.PREFS_SAVED_TALKBACK_SESSION_KEY, null);
        String id = settings.getString(PublicDefineGlob.PREFS_SAVED_TALKBACK_STREAM_ID, null);
        if (savedRegId != null && key != null && id != null && ip != null && port != -1) {
            if (savedRegId.equalsIgnoreCase(device.getProfile().getRegistrationId())) {
                sessionKey = key;
                streamId = id;
                setRelay(ip, port);
            } else {
                clearTalkbackSessionInfo();
            }
        }
    }

    /**
     * On: the microphone starts and streaming follows (step 4 once the camera or relay is
     * reached). Off: both stop, and "talkback disabled" shows if it was on.
     */
    public boolean setTalkBackEnabled(boolean enabled) {
        if (enabled) {
            pcmRecorder.setLocalMode(device.isAvailableLocally());
            talkback_enabled = pcmRecorder.startRecording();
            if (!talkback_enabled) {
                toast(Html.fromHtml("<big>" + fragment.getString(R.string.EntryActivity_ptt_2) + "</big>"), Toast.LENGTH_LONG);
            } else {
                pcmRecorder.startStreaming();
            }
        } else {
            pcmRecorder.stopRecording();
            pcmRecorder.stopStreaming();
            pcmRecorder.releaseRecorder();
            if (talkback_enabled) {
                toast(fragment.getString(R.string.talkback_disabled), Toast.LENGTH_SHORT);
            }
            talkback_enabled = false;
            mute(false);
            setStep(0);
        }
        return talkback_enabled;
    }

    /**
     * For the fragment's onStop: talking stops, and a relay session is ended on the server.
     */
    public void stop() {
        if (relayServerIp != null && relayServerPort != -1) {
            setRelay(null, -1);
            clearTalkbackSessionInfo();
            new StopTalkbackSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionKey, streamId);
        }
        setTalkBackEnabled(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case PCMRecorder.MSG_NEED_RELAY_SESSION:
            if (fragment.getActivity() != null && talkback_enabled) {
                if (!device.isAvailableLocally() && (relayServerIp == null || relayServerPort == -1)) {
                    createTalkbackSession();
                } else {
                    pcmRecorder.startStreaming();
                }
            }
            break;
        case PCMRecorder.MSG_STREAMING_LOCAL:
        case PCMRecorder.MSG_STREAMING_RELAY:
            mute(true);
            setStep(4);
            toast(fragment.getString(R.string.talkback_enabled), Toast.LENGTH_SHORT);
            break;
        case PCMRecorder.MSG_RELAY_LOST:
            // The session is ended on the server and forgotten; talking again creates a new one.
            setRelay(null, -1);
            clearTalkbackSessionInfo();
            new StopTalkbackSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionKey, streamId);
            setTalkBackEnabled(false);
            break;
        case PCMRecorder.MSG_CONNECTION_ERROR:
            if (talkback_enabled) {
                setTalkBackEnabled(false);
                toast(fragment.getString(R.string.EntryActivity_ptt_1), Toast.LENGTH_LONG);
            }
            break;
        default:
            break;
        }
        return false;
    }

    private void createTalkbackSession() {
        String token = prefs() != null ? prefs().getString("string_PortalToken", null) : null;
        new CreateTalkbackSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token,
                device.getProfile().getRegistrationId());
    }

    private void setStep(int step) {
        currentStep = step;
        listener.onStepChanged(step);
    }

    private void setRelay(String ip, int port) {
        relayServerIp = ip;
        relayServerPort = port;
        pcmRecorder.setRelayAddr(ip);
        pcmRecorder.setRelayPort(port);
        pcmRecorder.setSessionKey(sessionKey);
        pcmRecorder.setStreamId(streamId);
    }

    private SharedPreferences prefs() {
        Activity activity = fragment.getActivity();
        return activity == null ? null : activity.getSharedPreferences(PublicDefineGlob.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null and -1 are left out, so the session and the relay halves are saved separately.
     */
    private void storeTalkbackSessionInfo(String regId, String key, String id, String ip, int port) {
        SharedPreferences settings = prefs();
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (regId != null)
            editor.putString(PublicDefineGlob.PREFS_SAVED_TALKBACK_CAMERA_REG_ID, regId);
        if (key != null)
            editor.putString(PublicDefineGlob.PREFS_SAVED_TALKBACK_SESSION_KEY, key);
        if (id != null)
            editor.putString(PublicDefineGlob.PREFS_SAVED_TALKBACK_STREAM_ID, id);
        if (ip != null)
            editor.putString(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_IP, ip);
        if (port != -1)
            editor.putInt(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_PORT, port);
        editor.commit();
    }

    private void clearTalkbackSessionInfo() {
        SharedPreferences settings = prefs();
        if (settings != null) {
            settings.edit()
                    .remove(PublicDefineGlob.PREFS_SAVED_TALKBACK_CAMERA_REG_ID)
                    .remove(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_IP)
                    .remove(PublicDefineGlob.PREFS_SAVED_TALKBACK_RELAY_SERVER_PORT)
                    .remove(PublicDefineGlob.PREFS_SAVED_TALKBACK_SESSION_KEY)
                    .remove(PublicDefineGlob.PREFS_SAVED_TALKBACK_STREAM_ID)
                    .commit();
        }
    }

    /**
     * The camera's speaker is heard through the phone's; while talking it is muted, so the camera
     * does not hear itself.
     */
    private void mute(boolean mute) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    private void toast(CharSequence text, int duration) {
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), text, duration).show();
        }
    }

    /**
     * Server status in error_code: 200 with data creates the session; any other ends talking, and
     * 422 (a session already open) also ends and forgets the known one.
     */
    private class CreateTalkbackSessionTask extends AsyncTask<String, Void, Integer> {
        private String key;
        private String id;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                CreateTalkbackSessionResponse response = base.hubble.meapi.Device.createTalkbackSession(params[0], params[1]);
                if (response != null && response.getStatus() == 200 && response.getData() != null) {
                    key = response.getData().getSession_key();
                    id = response.getData().getStream_id();
                }
                return response != null ? response.getStatus() : -1;
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (key != null && id != null) {
                sessionKey = key;
                streamId = id;
                currentStep = 2;
                storeTalkbackSessionInfo(device.getProfile().getRegistrationId(), key, id, null, -1);
                new StartTalkbackSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, id);
            } else {
                if (status == 422) {
                    new StopTalkbackSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionKey, streamId);
                    clearTalkbackSessionInfo();
                }
                setTalkBackEnabled(false);
            }
        }
    }

    /**
     * Starts the relay for the session. A 404 (the relay forgot the session) creates a new one
     * while talking is on; anything else but success ends talking.
     */
    private class StartTalkbackSessionTask extends AsyncTask<String, Void, Integer> {
        private String ip;
        private int port = -1;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                StartTalkbackResponse response = base.hubble.meapi.Device.startTalkback(params[0], params[1]);
                if (response != null && response.getStatus() == 200) {
                    ip = response.getRelay_server_ip();
                    port = response.getRelay_server_port();
                }
                return response != null ? response.getStatus() : -1;
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (ip != null && port > 0) {
                currentStep = 3;
                storeTalkbackSessionInfo(null, null, null, ip, port);
                setRelay(ip, port);
                if (talkback_enabled) {
                    pcmRecorder.startStreaming();
                }
            } else if (status == 404 && talkback_enabled) {
                currentStep = 1;
                createTalkbackSession();
            } else {
                setTalkBackEnabled(false);
            }
        }
    }

    private static class StopTalkbackSessionTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                base.hubble.meapi.Device.stopTalkback(params[0], params[1]);
            } catch (Exception e) {
                // the relay ends a session nobody streams to by itself
            }
            return null;
        }
    }
}
