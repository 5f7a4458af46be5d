/*
 * Adapts the platform ScaleGestureDetector to a two-callback listener. The owner feeds every touch
 * event through onTouchEvent, and the detector calls back into this object. Each pinch step is
 * reported as a relative scale factor, followed by the focus point's shift since the previous
 * step. The last focus point is shared between the begin and step callbacks.
 */
package com.pelredor.utils.detectors;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns pinches into scale factors and into the movement of the pinch's focus.
 */
public class VersionedGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	public interface OnScaleGestureListener {
		/**
		 * Called with 1 as a pinch starts, then with the factor since the previous call.
		 */
		public void onScale(float scale);

		public void onDrag(float dx, float dy);
	}

	private final ScaleGestureDetector mDetector;
	private final OnScaleGestureListener mListener;
	private float mLastFocusX;
	private float mLastFocusY;

	public static VersionedGestureDetector newInstance(Context context,
			OnScaleGestureListener listener) {
		return new VersionedGestureDetector(context, listener);
	}

	private VersionedGestureDetector(Context context, OnScaleGestureListener listener) {
		mListener = listener;
		mDetector = new ScaleGestureDetector(context, this);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mLastFocusX = detector.getFocusX();
		mLastFocusY = detector.getFocusY();
		mListener.onScale(1);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		mListener.onScale(detector.getScaleFactor());
		// Example: a focus moving from (100, 200) to (110, 195) reports a drag of (10, -5).
		mListener.onDrag(detector.getFocusX() - mLastFocusX, detector.getFocusY() - mLastFocusY);
		// Storing the new focus after reporting makes the next drag relative to this step, not to
		// the pinch's start.
		mLastFocusX = detector.getFocusX();
		mLastFocusY = detector.getFocusY();
		// Returning true makes the detector measure the next factor from this step's span, so each
		// factor is relative to the previous call.
		return true;
	}
}
