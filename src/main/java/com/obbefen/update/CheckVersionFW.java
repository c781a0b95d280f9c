package com.obbefen.update;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.jalbebex.registration.tasks.comm.HTTPRequestSendRecvTask;

/**
 * Asks a camera on the local network, with the parameters {ip, port, command prefix, command},
 * whether a newer firmware exists ("check_fw_upgrade"), or has it upgrade ("request_fw_upgrade")
 * and waits until it reports the new version. The outcome goes to the handler:
 * MSG_NEW_VERSION_FOUND with an IpAndVersion, MSG_UPGRADE_DONE, or MSG_UPGRADE_FAILED with the
 * reason.
 */
public class CheckVersionFW extends AsyncTask<String, Void, Object> {

    public static final int MSG_NEW_VERSION_FOUND = 0xDE000005;
    public static final int MSG_UPGRADE_DONE = 0xDE000008;
    public static final int MSG_UPGRADE_FAILED = 0xDE000009;

    /**
     * The camera restarts while it upgrades; it is asked for its version every 2 s, up to 5 minutes.
     */
    private static final int POLL_INTERVAL_MS = 2000;
    private static final int POLLS = 150;

    private final Handler handler;
    private final boolean doUpgrade;
    private final String newVersion;
    private final String regId;
    private boolean upgraded;

    public CheckVersionFW(Activity activity, Handler handler, boolean doUpgrade, String deviceVersion,
                          String regId, String portalUser, String portalPass) {
        this.handler = handler;
        this.doUpgrade = doUpgrade;
        this.newVersion = deviceVersion;
        this.regId = regId;
    }

    @Override
    protected Object doInBackground(String... params) {
        String camera = "http://" + params[0] + ":" + params[1] + params[2];
        String reply = value(params[3], HTTPRequestSendRecvTask.sendRequest_block_for_response(camera + params[3]));
        if (!doUpgrade) {
            // The camera answers the newer version it found, or -1 when there is none.
            return reply == null || reply.equals("-1") || reply.isEmpty() ? null : new IpAndVersion(params[0], reply);
        }
        if (reply == null || reply.equals("-1")) {
            return "the camera " + regId + " refused the upgrade";
        }
        for (int i = 0; i < POLLS; i++) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return "the upgrade was interrupted";
            }
            String version = value("get_version", HTTPRequestSendRecvTask.sendRequest_block_for_response(camera + "get_version"));
            if (newVersion != null && newVersion.equals(version)) {
                upgraded = true;
                return null;
            }
        }
        return "the camera did not come back with firmware " + newVersion;
    }

    /**
     * The value of a camera's "command: value" answer, or null.
     */
    private static String value(String command, String reply) {
        if (reply == null || !reply.startsWith(command + ": ")) {
            return null;
        }
        return reply.substring(command.length() + 2).trim();
    }

    @Override
    protected void onPostExecute(Object result) {
        if (!doUpgrade) {
            if (result != null) {
                handler.obtainMessage(MSG_NEW_VERSION_FOUND, result).sendToTarget();
            }
        } else if (upgraded) {
            handler.sendEmptyMessage(MSG_UPGRADE_DONE);
        } else {
            handler.obtainMessage(MSG_UPGRADE_FAILED, result).sendToTarget();
        }
    }
}
