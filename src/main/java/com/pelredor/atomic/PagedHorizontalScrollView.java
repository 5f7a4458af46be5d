/*
 * Extends HorizontalScrollView so it settles on fixed-width pages and reports every scroll
 * position to one OnScrollChangeListener. A page is viewWidth + viewMarginHorizontal pixels wide,
 * so setChildSize must be called before the page conversions are used; while both are zero,
 * getPageForScroll divides by zero. The host calls setTouched(true) on touch down and
 * setTouched(false) on release. Release posts scrollPaged, which polls the position until it stops
 * changing and then snaps to the nearest page.
 */
package com.pelredor.atomic;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PagedHorizontalScrollView extends HorizontalScrollView {

	private boolean isTouched;
	private int viewWidth;
	private int viewHeight;
	private int viewMarginHorizontal;
	private int lastMarginHorizontal;
	private int viewMarginVertical;

	private Handler mHandler = new Handler();

	private OnScrollChangeListener mOnScrollChangeListener;

	public PagedHorizontalScrollView(Context context) {
		super(context);
	}

	public PagedHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PagedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildSize(int viewWidth, int viewHeight,
			int viewMarginHorizontal, int viewMarginVertical, int lastMarginHorizontal) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.viewMarginHorizontal = viewMarginHorizontal;
		this.viewMarginVertical = viewMarginVertical;
		this.lastMarginHorizontal = lastMarginHorizontal;
	}

	public void setTouched(boolean touched) {
		this.isTouched = touched;

		if (!this.isTouched) {
			mHandler.post(scrollPaged);
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		// super.scrollTo also triggers onScrollChanged when the position moves, so the listener
		// may hear one move twice; here it gets the requested x even where the view clamps it.
		super.scrollTo(x, y);
		
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChange(x, y);
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);

		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChange(getScrollX(), getScrollY());
		}
	}

	/**
	 * Smooth scrolls move the view without calling scrollTo, so each of their steps is reported
	 * here.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChange(l, t);
		}
	}

	/**
	 * Adding half a page before the integer division rounds to the nearest page: with a 480-pixel
	 * page, offset 700 gives (240 + 700) / 480 = 1.
	 */
	public int getPageForScroll(int scroll) {
		return Math
				.round(((viewWidth + viewMarginHorizontal) / 2 + scroll)
						/ (viewWidth + viewMarginHorizontal));
	}

	/**
	 * Inverse of getPageForScroll for 0-based pages: page 2 with 480-pixel pages starts at 960.
	 */
	public int getScrollForPage(int page) {
		return (viewWidth + viewMarginHorizontal) * page;
	}

	public void scrollToPage(int page) {
		int scrollTo = getScrollForPage(page);

		smoothScrollTo(scrollTo, 0);
	}

	public void setOnScrollChangeLister(OnScrollChangeListener listener) {
		mOnScrollChangeListener = listener;
	}

	/**
	 * Once the scroll position has stopped changing, snaps to the nearest page.
	 */
	private Runnable scrollPaged = new Runnable() {

		// Last sampled offset, kept across posts; null means there is no sample yet or the
		// position has settled on a page.
		private Integer prevScroll = null;

		@Override
		public void run() {
			// A new touch stops the polling; the next release starts it again.
			if (!isTouched) {
				if (prevScroll != null) {
					// Two samples 25 ms apart at the same offset mean the fling has ended.
					if (prevScroll == getScrollX()) {
						prevScroll = null;

						int page = getPageForScroll(getScrollX());

						int scrollTo = getScrollForPage(page);
						
						// After a snap the runnable posts itself again, so a later pass confirms
						// the target was reached and reports the settled offset.
						if (scrollTo != getScrollX()) {
							smoothScrollTo(scrollTo, 0);
							if (mOnScrollChangeListener != null) {
								mOnScrollChangeListener.onScrollChange(scrollTo,
										0);
							}
							mHandler.postDelayed(this, 25);
						} else {
							if (mOnScrollChangeListener != null) {
								mOnScrollChangeListener.onScrollChange(getScrollX(),
										0);
							}
						}
					} else {
						prevScroll = getScrollX();

						mHandler.postDelayed(this, 25);
					}
				} else {
					prevScroll = getScrollX();

					mHandler.postDelayed(this, 25);
				}
			}
		}
	};

	public interface OnScrollChangeListener {
		public void onScrollChange(int x, int y);
	}
}
