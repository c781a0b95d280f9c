/*
 * Builds the pager from the .jpg and .mp4 files in Downloads/SCOUT and starts on the one whose
 * file name equals the extra. It finishes when a local "image_viewer" broadcast arrives. The
 * receiver is registered in onCreate and unregistered in onDestroy, and the two calls must stay
 * paired.
 */
package com.jalbebex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.jalbebex.petcam.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen viewer of the media downloaded from the camera (Downloads/SCOUT): one page per photo
 * or video (FullScreenImageAdapter), opened at the file named in the extra
 * "com.jalbebex.ui.VideoActivity.location". The pages' Close button ends it.
 */
public class FullscreenVlcPlayer extends Activity {

	/**
	 * Any intent on that action closes the viewer, whatever its extras.
	 */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_vlc_player);
		ViewPager pager = (ViewPager) findViewById(R.id.fullscreenVlcPlayer_pager);
		String location = getIntent().getStringExtra("com.jalbebex.ui.VideoActivity.location");
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SCOUT");
		ArrayList<String> paths = new ArrayList<String>();
		int current = 0;
		// listFiles gives null when the folder is missing or unreadable; the pager is then empty
		// and current stays 0.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().endsWith(".jpg") || file.getName().endsWith(".mp4")) {
					// The extra is matched against the bare file name, not the path. current is
					// read before the add, so the third matching file gives index 2; with no
					// match, the first page shows.
					if (file.getName().equals(location)) {
						current = paths.size();
					}
					paths.add(file.getPath());
				}
			}
		}
		pager.setAdapter(new FullScreenImageAdapter(this, pager, paths));
		pager.setCurrentItem(current);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(closeReceiver,
				new IntentFilter("image_viewer"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
}
