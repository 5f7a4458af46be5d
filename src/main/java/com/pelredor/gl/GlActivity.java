/*
 * Activity base that drops the window background drawable on creation, and offers afterCreate,
 * which asks the runtime for garbage collection.
 */
package com.pelredor.gl;

import android.app.Activity;
import android.os.Bundle;

public class GlActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);        
    }

    public void afterCreate() {
        Runtime r = Runtime.getRuntime();
        r.gc();
    }
}
