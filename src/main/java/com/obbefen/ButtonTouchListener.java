package com.obbefen;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows an image button pressed while a finger is on it: the pressed drawable on touch down, the
 * normal one when the finger lifts or the touch is cancelled. The touch is not consumed, so the
 * view's click listener still fires.
 */
public class ButtonTouchListener implements View.OnTouchListener {

	private final Drawable normal;
	private final Drawable pressed;

	public ButtonTouchListener(Drawable normal, Drawable pressed) {
		this.normal = normal;
		this.pressed = pressed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			((ImageView) v).setImageDrawable(pressed);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			((ImageView) v).setImageDrawable(normal);
			break;
		default:
		}
		return false;
	}
}
