/*
 * Lists the three settings screens by name and opens the matching screen when one is tapped.
 */
package com.pelbeza.app.android.ff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Settings: the account, privacy and Facebook settings, each opening its screen.
 */
public class SettingActivity extends Activity {

	/**
	 * The order must match the names array in onCreate: the position of the tapped row indexes
	 * this array directly. Adding a screen means adding its name at the same index.
	 */
	private static final Class<?>[] SCREENS = { AccountSettingActivity.class, PrivacySettingActivity.class,
			FacebookSettingActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		String[] names = { getString(R.string.account_setting), getString(R.string.privacy_setting),
				getString(R.string.facebook_setting) };
		ListView list = (ListView) findViewById(R.id.settings_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 1, for example, is the privacy name and opens PrivacySettingActivity.
				startActivity(new Intent(SettingActivity.this, SCREENS[position]));
			}
		});
	}
}
