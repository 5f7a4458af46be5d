/*
 * Shows the app name followed by the installed package's version name in the root text view of the
 * about layout.
 */
package com.pelredor.atomic;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		// Keeps its starting value when the package lookup throws, so the screen still opens.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.root)).setText(getString(R.string.app_name) + " " + version);
	}
}
