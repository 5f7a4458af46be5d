/*
 * Sprite whose draw size comes from the caller, while it separately records the pixel dimensions
 * of its drawable resource.
 */
package com.pelredor.gl.sprites;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class Background extends Sprite {
	
	int bitmap_width, bitmap_height;
	
	public Background(Activity activity, int width, int height, int resId)
	{
		super(resId);
		this.width = width;
		this.height = height;
		
		// The cast requires the resource to be a bitmap drawable; other drawable types throw
		// ClassCastException.
		BitmapDrawable backgroundImage = (BitmapDrawable) activity.getResources().getDrawable(resId);
		Bitmap backgoundBitmap         = backgroundImage.getBitmap();
		bitmap_width                   = backgoundBitmap.getWidth();
		bitmap_height                  = backgoundBitmap.getHeight();
    }
}
