/*
 * Replaces the banner container's content with a house promo: a rounded text button built from the
 * "ads_local_data" config entry, shown only when both AdUtils checks pass. Clicking opens an https
 * link in the browser or opens the purchase settings page.
 */
package ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.drawable.TintedDrawable;

import lib.widget.ViewUtils;

import app.dialog.AppLinks2;

import res.ColorRes;

import services.GraphicConfig;

import app.resources.ThemeAttrs;

import util.ResourceUtils;

abstract class LocalPromo 
{
	public static void showLocalPromo(LinearLayout container)
	{
		String[] parts = GraphicConfig.getString("ads_local_data").split("\\|");
		if (parts.length < 2) return;
		final String text = parts[0];
		final String url = parts[1];
		final Context context=container.getContext();

		// When either check fails, the container keeps whatever it already holds.
		if(AdUtils.isEnabledByConfig(context) && AdUtils.isTablet(context))
		{
			container.removeAllViews();
			
			AppCompatTextView button=ViewUtils.createTextViewWithGravity(context, Gravity.CENTER);
			button.setText(text);

			// The pressed state comes first because ColorStateList uses the first matching state
			// set; the empty set is the default.
			int[][] states = {{android.R.attr.state_pressed}, {}};
			int[] colors = {
				ResourceUtils.getThemeColor(context, ThemeAttrs.colorPressed),
				ResourceUtils.getThemeColor(context, android.R.attr.textColorPrimary)
			};
			button.setTextColor(new ColorStateList(states, colors));
			TintedDrawable drawable = new TintedDrawable(context);
			drawable.setCornerRadius(15);
			drawable.setColor(ResourceUtils.getColor(context, ColorRes.promoBackground));
			final int pad = ResourceUtils.dpToPx(context, 4);
			drawable.setHorizontalPadding(pad);
			drawable.setVerticalPadding(pad);
			button.setBackground(drawable);

			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					// Only https URLs and that one internal purchase URI do anything; any other
					// url makes the click a no-op.
					if(url.startsWith("https://"))
					{
						AppLinks2.openUrl(context, url);
					}
					else if(url.equals("internal://settings/purchase"))
					{
						AdUtils.openPurchaseSettings(context);
					}
				}
			});
			// Fills the container, whose height attach fixed at the ad height plus 1 dp.
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -1);
			container.addView(button, buttonParams);
		}
	}
}
