package com.pelredor.atomic;

import android.os.Bundle;

/**
 * Shows the rules of the game.
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
	}
}
