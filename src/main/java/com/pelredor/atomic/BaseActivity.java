package com.pelredor.atomic;

import android.app.Activity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Base of the app's screens: gives them the shared analytics tracker.
 */
public class BaseActivity extends Activity {

	/**
	 * Every screen gets the same shared instance; nothing here starts or stops it.
	 */
	protected GoogleAnalyticsTracker getTracker() {
		return GoogleAnalyticsTracker.getInstance();
	}
}
