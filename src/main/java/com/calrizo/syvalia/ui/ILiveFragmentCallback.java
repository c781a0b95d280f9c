package com.calrizo.syvalia.ui;

/**
 * What the live view fragment asks of its host once the video view is shown: pinch zoom and the
 * touch handling on the video.
 */
public interface ILiveFragmentCallback {

	public void setupScaleDetector();
	public void setupOnTouchEvent();
}
