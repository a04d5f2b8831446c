/*
 * Sets up the help screen with its layout, its title and a left action that goes Back.
 */
package com.sydarex;

import android.os.Bundle;

/**
 * Shows a short help text.
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setLeftActionShow(true);
		setActivityTitle(R.string.help);
	}
}
