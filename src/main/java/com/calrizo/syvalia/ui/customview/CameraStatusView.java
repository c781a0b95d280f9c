package com.calrizo.syvalia.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalbebex.petcam.R;

/**
 * Camera list badge: shows whether a camera is online or offline, in words on a colour of its own.
 */
public class CameraStatusView extends TextView {

	public CameraStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnline(boolean online) {
		setText(online ? R.string.camera_status_online : R.string.camera_status_offline);
		setBackgroundResource(online ? R.drawable.camera_status_online : R.drawable.camera_status_offline);
	}
}
