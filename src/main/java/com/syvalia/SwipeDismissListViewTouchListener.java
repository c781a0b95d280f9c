/*
 * Touch events come in the order down, move, then up or cancel. The down records the row under the
 * finger and starts a velocity tracker only for a row that may be dismissed. Moves become a swipe
 * once they are clearly sideways, and the up slides the row out or snaps it back. Per-gesture
 * fields are cleared by reset, while the pending list and the animation count last across
 * gestures.
 */
package com.syvalia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user swipe a list row sideways to dismiss it: the row follows the finger and fades, and
 * when it is let go past half the list's width, or flung sideways, it slides out, its height
 * collapses and DismissCallbacks.onDismiss gets its list position (headers counted). Header and
 * footer rows stay put. Rows dismissed while others are still collapsing are reported together,
 * highest position first. A clickable view keeps its own touches, so a swipe starts beside it.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private View downView;
    private int downPosition;
    /**
     * Set only when a down lands on a row that may be dismissed, and cleared by reset; move, up
     * and cancel do nothing while it is null.
     */
    private VelocityTracker velocityTracker;

    private final List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    /**
     * Raised when a slide-out starts and lowered when that row's collapse ends, so it counts rows
     * not yet ready to report.
     */
    private int dismissAnimationRefCount = 0;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the platform minimum, so a slow drift never counts as a fling; with a
        // platform minimum of 50 px/s a fling needs at least 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downView = null;
                Rect rect = new Rect();
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        downView = child;
                        break;
                    }
                }
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // With 1 header, 10 items and 1 footer getCount is 12, so only positions 1 to
                    // 10 count as rows.
                    boolean isRow = downPosition >= listView.getHeaderViewsCount()
                            && downPosition < listView.getCount() - listView.getFooterViewsCount();
                    if (isRow && callbacks.canDismiss(downPosition)) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // The down is never consumed, so the list still presses and scrolls as usual until
                // a swipe starts.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe needs sideways travel past slop and vertical travel under half of it:
                // with slop 16 and deltaX 30, deltaY 14 starts a swipe but 15 does not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // the list neither scrolls nor clicks the row any more
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Sent as a cancel, the copied event ends the list's own handling of this
                    // gesture, such as the row's pressed state; recycle returns the copy to its
                    // pool.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Alpha falls with distance: at a quarter of the list's width it is 0.5, and
                    // from half the width on it is 0.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / listView.getWidth())));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                boolean toRight = deltaX > 0;
                // A fling must stay within the speed bounds, be more sideways than vertical, and
                // go the way the row was already moved, so flicking back toward the start does not
                // dismiss.
                boolean flung = minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                        && Math.abs(velocityTracker.getYVelocity()) < Math.abs(velocityX) && (velocityX > 0) == toRight;
                boolean wasSwiping = swiping;
                // With a list 1080 px wide, letting go at deltaX 600 dismisses; at 300 only a
                // fling does.
                if (swiping && (Math.abs(deltaX) > listView.getWidth() / 2 || flung)) {
                    // Copied because reset clears downView before the slide ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    ++dismissAnimationRefCount;
                    downView.animate()
                            .translationX(toRight ? listView.getWidth() : -listView.getWidth())
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    // Clearing the listener matters because the view's animator is shared: a
                    // dismiss listener left from an earlier slide of this reused view would
                    // otherwise run performDismiss when the snap-back ends.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                // A tap that never became a swipe returns false, so the list still gets the up and
                // clicks the row.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        swiping = false;
    }

    private static class PendingDismiss {
        final int position;
        final View view;
        final int layoutHeight;

        PendingDismiss(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }
    }

    /** Collapses the row; the last collapse to end reports every pending row and restores them for reuse. */
    private void performDismiss(final View dismissView, int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        pendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));

        // Each frame writes the animated height into the row's own layout params and sets them
        // again, so the list lays out the shrinking row.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(animationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --dismissAnimationRefCount;
                if (dismissAnimationRefCount > 0) {
                    return;
                }
                int[] positions = new int[pendingDismisses.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = pendingDismisses.get(i).position;
                }
                // The ascending sort and in-place reversal turn pending [5, 2, 7] into [2, 5, 7]
                // and then [7, 5, 2], so removing positions in that order never shifts one still
                // to be removed.
                Arrays.sort(positions);
                for (int i = 0; i < positions.length / 2; i++) {
                    int swap = positions[i];
                    positions[i] = positions[positions.length - 1 - i];
                    positions[positions.length - 1 - i] = swap;
                }
                callbacks.onDismiss(listView, positions);

                // The callback runs first; then the rows get back full alpha, no offset and their
                // old height, since the list reuses these views for other items.
                for (PendingDismiss pending : pendingDismisses) {
                    pending.view.setAlpha(1f);
                    pending.view.setTranslationX(0);
                    ViewGroup.LayoutParams params = pending.view.getLayoutParams();
                    params.height = pending.layoutHeight;
                    pending.view.setLayoutParams(params);
                }
                pendingDismisses.clear();
            }
        });
        animator.start();
    }
}
