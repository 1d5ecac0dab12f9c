/*
 * Sets the about layout as its content when created, and keeps no state of its own.
 */
package com.wordpress.zaltefen;

import android.app.Activity;
import android.os.Bundle;

/**
 * The about screen, opened from MainActivity's menu.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
