package com.jalbebex.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrizo.syvalia.ui.MainActivity;
import com.jalbebex.petcam.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Opened from a motion notification: the camera's name and the motion picture, with the way to
 * the camera's live view or to its event log (MainActivity acts on the same extras as for an
 * event notification).
 */
public class MotionEventInteractionActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_event_interaction);
		final String registrationId = getIntent().getStringExtra("string_DeviceMac");
		((TextView) findViewById(R.id.motion_event_camera_name)).setText(getIntent().getStringExtra("string_CameraName"));
		String imageUrl = getIntent().getStringExtra("string_imageUrl");
		if (imageUrl != null) {
			ImageLoader.getInstance().displayImage(imageUrl, (ImageView) findViewById(R.id.motion_event_image));
		}
		findViewById(R.id.motion_event_view_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainActivity(registrationId, "com.jalbebex.goDirectlyToDevice");
			}
		});
		findViewById(R.id.motion_event_event_log).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainActivity(registrationId, "com.jalbebex.goDirectlyToEventLog");
			}
		});
	}

	private void openMainActivity(String registrationId, String where) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.jalbebex.deviceRegistrationId", registrationId);
		intent.putExtra(where, true);
		startActivity(intent);
		finish();
	}
}
