/*
 * Checks for and installs firmware with two CheckVersionFW tasks on the thread pool, which share
 * one progress dialog field. doCheckFwUpgradeTask opens the dialog and queries the camera's local
 * address. handleMessage closes the dialog before acting on each reply. When a newer version is
 * found and the user agrees, upgrade opens the dialog again and sends the install command to the
 * address the check reported. The portal user and password are read from MBP_SETTINGS again for
 * each task.
 */
package com.calrizo.syvalia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;
import com.obbefen.update.CheckVersionFW;
import com.obbefen.update.IpAndVersion;

/**
 * The firmware row of the camera settings: asks the camera on the local network whether a newer
 * firmware exists, as the live view does, says so when there is none, and offers to install the one
 * found. CheckVersionFW reports back to handleMessage.
 */
public class ManageFWUpgrade implements Handler.Callback {

	private final Activity mActivity;
	private final Device device;
	/**
	 * Set by showProgress and cleared by dismissProgress, so a second dismiss does nothing. Only
	 * one dialog is held at a time.
	 */
	private ProgressDialog progressDialog;

	private ManageFWUpgrade(Activity activity, Device device) {
		mActivity = activity;
		this.device = device;
	}

	public static ManageFWUpgrade instantiate(Activity activity, Device device) {
		return new ManageFWUpgrade(activity, device);
	}

	public void doCheckFwUpgradeTask() {
		showProgress(R.string.checking_for_firmware_upgrade);
		CheckVersionFW check = new CheckVersionFW(mActivity, new Handler(this), false, null,
				device.getProfile().getRegistrationId(), portal("string_PortalUsr"), portal("string_PortalPass")) {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result takes this path, which closes the progress itself and reports the
				// firmware version stored in the profile.
				if (result == null) {
					dismissProgress();
					show(mActivity.getString(R.string.firmware_is_up_to_date, device.getProfile().getFirmwareVersion()));
				}
			}
		};
		// The arguments, in order: the profile's local IP, its local port, the command path, and
		// the check command.
		check.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
				device.getProfile().getDeviceLocation().getLocalIp(),
				device.getProfile().getDeviceLocation().getLocalPort1(),
				"/?action=command&command=",
				"check_fw_upgrade" });
	}

	@Override
	public boolean handleMessage(Message msg) {
		dismissProgress();
		// Progress is closed first, so it never stays open over a finishing activity. No further
		// dialog is built in that case.
		if (mActivity.isFinishing()) {
			return true;
		}
		switch (msg.what) {
		case CheckVersionFW.MSG_NEW_VERSION_FOUND:
			final IpAndVersion found = (IpAndVersion) msg.obj;
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.firmware_version)
					.setMessage(mActivity.getString(R.string.firmware_upgrade_to, found.device_version))
					.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							upgrade(found);
						}
					})
					.setNegativeButton(R.string.No, null)
					.show();
			break;
		case CheckVersionFW.MSG_UPGRADE_DONE:
			show(mActivity.getString(R.string.upgrade_fw_done));
			break;
		case CheckVersionFW.MSG_UPGRADE_FAILED:
			// msg.obj is joined into the text as the reason, so a null obj appears as "null".
			show(mActivity.getString(R.string.upgrade_fw_failed) + " " + mActivity.getString(R.string.reason) + ": "
					+ msg.obj + " " + mActivity.getString(R.string.please_manually_reboot_the_camera));
			break;
		}
		return true;
	}

	private void upgrade(IpAndVersion found) {
		showProgress(R.string.updating);
		// Unlike the check, this passes true and the found version, sends to found.device_ip
		// rather than the profile's IP, and issues request_fw_upgrade. The port still comes from
		// the profile.
		new CheckVersionFW(mActivity, new Handler(this), true, found.device_version,
				device.getProfile().getRegistrationId(), portal("string_PortalUsr"), portal("string_PortalPass"))
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
						found.device_ip,
						device.getProfile().getDeviceLocation().getLocalPort1(),
						"/?action=command&command=",
						"request_fw_upgrade" });
	}

	private String portal(String key) {
		SharedPreferences settings = mActivity.getSharedPreferences("MBP_SETTINGS", Context.MODE_PRIVATE);
		// Returns null when the key was never stored.
		return settings.getString(key, null);
	}

	private void showProgress(int message) {
		// The dialog is indeterminate and not cancellable, so the user waits until handleMessage
		// or the up-to-date path dismisses it.
		progressDialog = ProgressDialog.show(mActivity, null, mActivity.getString(message), true, false);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void show(String message) {
		// No dialog is built once the activity is finishing.
		if (!mActivity.isFinishing()) {
			new AlertDialog.Builder(mActivity).setTitle(R.string.firmware_version).setMessage(message)
					.setPositiveButton(R.string.dialog_ok, null).show();
		}
	}
}
