/*
 * Draws a level set's image and, once progress text is set, writes it over the image in white with
 * a black shadow, centred across the tile.
 */
package com.pelredor.atomic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.widget.ImageView;

/**
 * A level set's tile: its image with the set's progress written over the lower part.
 */
public class LevelSetTileView extends ImageView {

	private static final float TEXT_FONT_SIZE = 20f;

	private final Paint mTextPaint = new Paint();
	private String mProgress;

	public LevelSetTileView(Context context) {
		super(context);

		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setShadowLayer(1, 2, 2, Color.BLACK);
		mTextPaint.setAntiAlias(true);
		// Scaled by screen density, so 20 becomes 40 pixels at density 2.
		mTextPaint.setTextSize(TEXT_FONT_SIZE * getResources().getDisplayMetrics().density);
		mTextPaint.setTextAlign(Align.CENTER);
	}

	public void setProgress(String progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mProgress != null) {
			// With centre alignment, x is the middle of the text; the baseline sits at 80% of the
			// height, for example 160 on a 200 pixel tall tile.
			canvas.drawText(mProgress, getWidth() / 2, getHeight() * 0.8f, mTextPaint);
		}
	}
}
