/*
 * Turns touch events into changes of one image matrix. Every event goes first to the scale
 * detector, whose listener scales the matrix around the pinch focus and keeps the running zoom in
 * scale. The switch then pans with one finger, using last as the previous finger position. init
 * must run in each constructor, since onTouchEvent uses the detector it creates.
 */
package com.jalbebex.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that zooms with two fingers (1x to 4x, around the point between them) and, once zoomed,
 * moves with one finger. The image is drawn through a matrix from its top-left corner.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		// The matrix is passed again after every change below, so the drawn image follows it.
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so scale times factor stays within 1 to 4. At scale 3 with a
				// detector factor of 1.5, the step becomes 4/3 and scale reaches exactly 4.
				float factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
				scale *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped while a pinch is in progress, so pinch movement only zooms.
			if (scale > 1f && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			// Updated even when no pan happens, so the first move after a pinch does not jump by
			// the distance moved during it.
			last.set(event.getX(), event.getY());
			break;
		default:
		}
		return true;
	}
}
