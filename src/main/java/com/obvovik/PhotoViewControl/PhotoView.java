/*
 * Shows a drawable through two matrices: baseMatrix fits the picture centred in the view and is
 * rebuilt when the drawable or the view size changes, while zoomMatrix holds the user's zoom and
 * pan on top of it. Pinch and double tap go through zoomBy and drags through onScroll. Every
 * change ends in applyMatrix, which composes the two matrices into drawMatrix, pulls the picture
 * back into view and hands the result to the ImageView. Until initialize() is called, touches go
 * to ImageView unchanged and no detector exists.
 */
package com.obvovik.PhotoViewControl;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its picture fitted to the view and, once initialize() has been called,
 * lets the user zoom it (pinch, or double tap to switch between 1x and 2x, up to 4x) and move the
 * zoomed picture around.
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private boolean zoomEnabled;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		super(context);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void initialize() {
		zoomEnabled = true;
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX/Y are the previous position minus the current one, so they are negated
				// to make the picture follow the finger.
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// 1.01 rather than 1 leaves room for float error at 1x. At 1x the target is 2 and
				// the factor is 2/1; at 3x the target is 1 and the factor is 1/3.
				float target = currentScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
				zoomBy(target / currentScale(), e.getX(), e.getY());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!zoomEnabled) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		// Events of a pinch are kept from the gesture detector so the fingers' movement is not
		// also taken as a drag.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (zoomMatrix == null) {
			// called from ImageView's constructor, before this class's fields are set
			return;
		}
		zoomMatrix.reset();
		updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	// fit the picture centred in the view
	private void updateBaseMatrix() {
		Drawable drawable = getDrawable();
		// Without a size the fit cannot be computed; onSizeChanged calls this again once the view
		// is laid out.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		applyMatrix();
	}

	private float currentScale() {
		float[] values = new float[9];
		zoomMatrix.getValues(values);
		// zoomMatrix only gets uniform scales and translations, so its X scale is the zoom,
		// starting at 1 from the identity.
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = currentScale();
		// The factor becomes a clamped target, so zoom stays within 1..4. At 3.5x a factor of 1.5
		// gives 5.25, which is clamped to 4, so the matrix is scaled by 4/3.5.
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
		applyMatrix();
	}

	// keeps the picture on screen: centred when smaller than the view, edges at the view's edges
	// otherwise
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		float dx = 0, dy = 0;
		// In a 1000 px wide view, a picture 800 wide at left 50 moves by (1000-800)/2-50 = 50. One
		// 2000 wide at left 20 moves by -20, and one with its right edge at 900 moves by 100.
		if (rect.width() <= getWidth()) {
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < getWidth()) {
			dx = getWidth() - rect.right;
		}
		if (rect.height() <= getHeight()) {
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < getHeight()) {
			dy = getHeight() - rect.bottom;
		}
		// The correction goes into zoomMatrix too, so the next gesture starts from the clamped
		// position.
		zoomMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		setImageMatrix(drawMatrix);
	}
}
