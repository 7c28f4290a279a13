/*
 * Shows the privacy settings screen by inflating the setting_privacy layout, with no further
 * behaviour of its own.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.os.Bundle;

/**
 * Setting for Privacy
 *
 */
public class PrivacySettingActivity extends Activity {

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_privacy);
	}
}
