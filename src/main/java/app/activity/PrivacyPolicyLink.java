/*
 * Click listener for the settings screen that opens one fixed privacy policy page through
 * AppLinks2.openUrl.
 */
package app.activity;

import android.view.View;

import app.dialog.AppLinks2;

class PrivacyPolicyLink implements View.OnClickListener {

	final SettingsActivity activity;

	PrivacyPolicyLink(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppLinks2.openUrl(this.activity, "https://policies.google.cn/privacy");
	}
}
