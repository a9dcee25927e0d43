/*
 * Click listener for the settings screen that opens one fixed ad-center help page through
 * AppLinks2.openUrl.
 */
package app.activity;

import android.view.View;

import app.dialog.AppLinks2;

class AdCenterHelpLink implements View.OnClickListener {

	final SettingsActivity activity;

	AdCenterHelpLink(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppLinks2.openUrl(this.activity, "https://support.google.com/My-Ad-Center-Help/answer/12155451");
	}
}
