/*
 * Click listener for the settings screen that opens one fixed terms page through
 * AppLinks2.openUrl.
 */
package app.activity;

import android.view.View;

import app.dialog.AppLinks2;

class TermsLink implements View.OnClickListener {

	final SettingsActivity activity;

	TermsLink(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppLinks2.openUrl(this.activity, "https://www.vendor.example/terms");
	}
}
