/*
 * Fills the about text with the installed version name.
 */
package com.ixtetra.fipavpiacenza;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtetra.utils.log.Log;

/**
 * Shows the application's name and version.
 */
public class AboutActivity extends SherlockFragmentActivity {

	private static final String TAG = "AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// If the package info cannot be read, the error is logged and the layout's own text stays.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_text).replace("__VERSION__", version));
		} catch (Exception e) {
			Log.error(TAG, "Cannot read the version", e);
		}
	}
}
