/*
 * Arrow sprite built from four drawables; the TEXTURE_* values 0 to 3 follow the order of the
 * array passed to the superclass: up, down, left, right.
 */
package com.pelredor.atomic.sprites;

import com.pelredor.atomic.R;
import com.pelredor.gl.sprites.MultiTextureSprite;

public class Arrow extends MultiTextureSprite {

    public static final int TEXTURE_UP      = 0;
    public static final int TEXTURE_DOWN    = 1;
    public static final int TEXTURE_LEFT    = 2;
    public static final int TEXTURE_RIGHT   = 3;
    
    public Arrow() {
        super(new int[] { 
                R.drawable.arrow_up, 
                R.drawable.arrow_down,
                R.drawable.arrow_left,
                R.drawable.arrow_right
        });
    }

}
