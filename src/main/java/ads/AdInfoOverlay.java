/*
 * Covers the activity with a translucent layer that swallows every touch and shows templated text
 * naming the app, plus an optional page name, along with a close button. It is built after an
 * interstitial is dismissed, and the constructor adds it straight to the activity's coordinator. A
 * WeakHandler message posted at construction reaches onMessage 1500 ms later and finishes the
 * activity. The close button clears the handler's listener and finishes at once; dismiss only
 * clears the listener.
 */
package ads;

import android.graphics.Color;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.activity2.BaseActivity;

import lib.widget.ViewUtils;

import log.Log2;

import res.DrawableIds;

import app.storage.Template;
import app.storage.WeakHandler;

import util.ResourceUtils;

class AdInfoOverlay extends FrameLayout implements WeakHandler.MessageListener 
{
	private final WeakHandler handler = new WeakHandler(this);
	
	public AdInfoOverlay(final BaseActivity activity,String pageName) {
		super(activity);
		// ARGB color: black with alpha 0xc0 out of 0xff, so the page beneath stays partly visible.
		setBackgroundColor(0xc0000000);
		// Returning true consumes every touch, so views under the overlay get no input while it is
		// shown.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		TextView textView = ViewUtils.createTextViewWithGravity(activity, Gravity.CENTER_HORIZONTAL);
		textView.setTextColor(Color.WHITE);
		Template template = new Template(ResourceUtils.getString(activity, 227));
		String appName = ResourceUtils.getString(activity, 1);
		// For example, with pageName "Edit" the app_name placeholder becomes the app name followed
		// by " > Edit".
		if (pageName != null) appName += " > " + pageName;
		template.putValue("app_name", appName);
		textView.setText(template.render());
		ViewUtils.setTextSizePx(textView, ResourceUtils.getTitleTextSize(activity));

		FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(-1, -2);
		textViewParams.gravity = Gravity.CENTER;
		this.addView(textView, textViewParams);
		AppCompatImageButton button = ViewUtils.createSpinner(activity);
		button.setImageDrawable(ResourceUtils.getDrawable(activity, DrawableIds.close));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Detaches this overlay from the handler before finishing, so the delayed message
				// is not handled after the activity is already closing.
				handler.clearListener();
				activity.finish();
			}
		});
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(-2, -2);
		buttonParams.gravity = Gravity.TOP | Gravity.END;
		this.addView(button, buttonParams);
		CoordinatorLayout.LayoutParams projectedParams = new CoordinatorLayout.LayoutParams(-1, -1);
		activity.getCoordinator().addView(this, projectedParams);
		// The message is delivered to onMessage after 1500 ms.
		handler.sendEmptyMessageDelayed(0, 1500);
	}
	

	@Override
	public void onMessage(WeakHandler handler, Message message) 
	{
		// Reacts only to its own handler, matched by identity.
		if (handler == this.handler) {
			BaseActivity activity = BaseActivity.findActivity(getContext());
			// findActivity returns null when the context is not a BaseActivity; then the message
			// only logs and the activity stays open.
			if (activity == null) {
				Log2.error(AdInfoOverlay.class, "context != LCoreActivity");
				return;
			}
			
			activity.finish();
		}
	}
	
	/**
	 * Only stops the delayed finish; removing the view from its parent is left to the caller, as
	 * InterstitialManager's back callback does.
	 */
	public void dismiss() {
		handler.clearListener();
	}
}
