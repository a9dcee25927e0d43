/*
 * Shows a centered warning message with two buttons side by side: one closes this screen with
 * finish, the other ends the whole process with System.exit(0). Navigation is turned off, no
 * banner view is supplied, and the lifecycle overrides only call through to the base class.
 */
package app.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.widget.ColumnLayout;
import lib.widget.ViewUtils;

public class RestartActivity extends BaseActivity
{
	@Override
	protected boolean isNavigationEnabled() {
		return false;
	}

	/** No banner view. */
	@Override public View getContentView() { return null; }

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UI
		ViewGroup container = getContentLayout();
		String title = util.ResourceUtils.getString(this, 359);
		getAppBar().bindTitle(title);
		// A weighted FrameLayout fills the space below the app bar and centers the content column
		// inside it.
		FrameLayout uiContainer = new FrameLayout(this);
		LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			0,
			1f
		);
		container.addView(uiContainer, linearLp);

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		vertical.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = util.ResourceUtils.dpToPx(this, 16);
		vertical.setPadding(padding, padding, padding, padding);
		FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER
		);
		uiContainer.addView(vertical, frameLp);

		TextView messageText = ViewUtils.createTextViewWithGravity(this, Gravity.CENTER_HORIZONTAL);
		messageText.setText(
			util.ResourceUtils.getString(this, 371)
		);
		// The warning icon sits on the start side of the text, which flips with layout direction.
		messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(
			util.ResourceUtils.getDrawable(this, res.DrawableIds.warningIcon),
			null,
			null,
			null
		);
		messageText.setCompoundDrawablePadding(util.ResourceUtils.dpToPx(this, 8));
		vertical.addView(messageText);

		ColumnLayout columnLayout = new ColumnLayout(this);
		// Two columns place the two buttons next to each other in one row.
		columnLayout.setColumnCount(2);
		padding = util.ResourceUtils.dpToPx(this, 32);
		columnLayout.setPadding(0, padding, 0, 0);
		vertical.addView(columnLayout);

		androidx.appcompat.widget.AppCompatButton cancelButton = ViewUtils.createAppCompatWidget(this);
		String string = util.ResourceUtils.getString(this, 51);
		cancelButton.setText(string);
		cancelButton.setSingleLine();
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Closes only this activity; the process keeps running.
				finish();
			}
		});
		columnLayout.addView(cancelButton);

		androidx.appcompat.widget.AppCompatButton restartButton = ViewUtils.createAppCompatWidget(this);
		string = util.ResourceUtils.getString(this, 61);
		restartButton.setText(string);
		restartButton.setSingleLine();
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Terminates the whole process with status 0 instead of finishing the activity, so
				// every activity and all in-memory state of the app go with it.
				System.exit(0);
			}
		});
		columnLayout.addView(restartButton);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
	}
}
