package com.syvalia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.devicecommunication.Device;
import com.jalbebex.petcam.R;

/**
 * The live view's talk panel: one button starts talking to the camera and stops it again
 * (TalkbackSession does the talking, locally or through the relay).
 */
public class TalkbackFragment extends Fragment implements TalkbackSession.Listener {

	private Device selectedChannel;
	private boolean isPortrait = true;
	private TalkbackSession talkbackSession;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.talkback_fragment, container, false);
		view.findViewById(R.id.imgTalkback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (talkbackSession != null) {
					talkbackSession.setTalkBackEnabled(!talkbackSession.isTalkBackEnabled());
				}
			}
		});
		// In landscape the panel is small: the words under the button are left out.
		view.findViewById(R.id.textTalkback).setVisibility(isPortrait ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * Call on the UI thread, before the panel starts.
	 */
	public void setDevice(Device device) {
		selectedChannel = device;
		talkbackSession = new TalkbackSession(this, device, this);
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (selectedChannel != null && !selectedChannel.isAvailableLocally()) {
			talkbackSession.restore();
		}
		onStepChanged(talkbackSession != null ? talkbackSession.getCurrentStep() : 0);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (talkbackSession != null) {
			talkbackSession.stop();
		}
	}

	@Override
	public void onStepChanged(int step) {
		if (getView() == null) {
			return;
		}
		ImageView btn = (ImageView) getView().findViewById(R.id.imgTalkback);
		TextView txtTalkback = (TextView) getView().findViewById(R.id.textTalkback);
		btn.setImageResource(step == 4 ? R.drawable.camera_action_talk_pressed : R.drawable.camera_action_talk);
		txtTalkback.setText(step == 4 ? R.string.talkback_talking : R.string.talkback_tap_to_talk);
	}
}
