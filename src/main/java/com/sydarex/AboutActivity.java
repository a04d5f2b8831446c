/*
 * Sets up the About screen with its layout, its title and a visible Back action.
 */
package com.sydarex;

import android.os.Bundle;

/**
 * Shows the app logo and version.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setLeftActionShow(true);
		setActivityTitle(R.string.about);
	}
}
