package com.calrizo.syvalia.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups open with their rows fading in, and close after their rows
 * have faded out.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final long ANIMATION_DURATION = 250;

	// the group whose rows fade in at the next layout, or -1
	private int groupToFadeIn = -1;

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean expandGroupWithAnimation(int groupPosition) {
		groupToFadeIn = groupPosition;
		return expandGroup(groupPosition);
	}

	/**
	 * Collapses at once when none of the group's rows is on screen.
	 */
	public boolean collapseGroupWithAnimation(final int groupPosition) {
		boolean fading = fadeRows(groupPosition, 1f, 0f, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				post(new Runnable() {
					@Override
					public void run() {
						collapseGroup(groupPosition);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return fading || collapseGroup(groupPosition);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		if (groupToFadeIn != -1) {
			fadeRows(groupToFadeIn, 0f, 1f, null);
			groupToFadeIn = -1;
		}
	}

	// Fades the group's rows now on screen; the listener hears the first row's fade. False when no
	// row of the group is on screen.
	private boolean fadeRows(int groupPosition, float from, float to, Animation.AnimationListener listener) {
		boolean started = false;
		for (int i = 0; i < getChildCount(); i++) {
			long position = getExpandableListPosition(getFirstVisiblePosition() + i);
			if (getPackedPositionType(position) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(position) == groupPosition) {
				Animation fade = new AlphaAnimation(from, to);
				fade.setDuration(ANIMATION_DURATION);
				if (!started) {
					fade.setAnimationListener(listener);
					started = true;
				}
				getChildAt(i).startAnimation(fade);
			}
		}
		return started;
	}
}
