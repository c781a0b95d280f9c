/*
 * Builds an alert with three buttons. Each button passes this dialog to the matching method of the
 * inherited commonDialogListener, which decides what that choice does. The listener must be set
 * before any button can be pressed.
 */
package com.calrizo.syvalia.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalbebex.petcam.R;
import com.jalbebex.registration.ui.CommonDialog;

/**
 * Asked when remote viewing has timed out: keep watching and stop asking (positive), stop and go
 * back to the camera list (negative), or keep watching (neutral).
 */
public class VideoTimeoutDialog extends CommonDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The labels are stored in the inherited text id fields and then used for the positive and
		// negative buttons, so the fields and the buttons always agree.
		positiveTextID = R.string.keep_watching_dont_ask_again;
		nagetiveTextID = R.string.stop_watching;
		// The dialog is not cancellable, so back or an outside tap cannot close it. The user has
		// to choose one of the three buttons.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.video_timeout_title)
				.setMessage(R.string.video_timeout_message)
				.setPositiveButton(positiveTextID, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commonDialogListener.onDialogPositiveClick(VideoTimeoutDialog.this);
					}
				})
				.setNegativeButton(nagetiveTextID, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commonDialogListener.onDialogNegativeClick(VideoTimeoutDialog.this);
					}
				})
				.setNeutralButton(R.string.keep_watching, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						commonDialogListener.onDialogNeutral(VideoTimeoutDialog.this);
					}
				})
				.create();
	}
}
