package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import app.consent.ConsentDialogs;
import app.consent.UmpConsentManager;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

/**
 * The button that opens the consent settings from a tool's options, offered while consent
 * handling is on.
 */
public class ConsentHelper {
    public static final boolean enabled = UmpConsentManager.isConsentEnabled();

    /**
     * An icon button; the flag (false at the one caller) is not used by it.
     */
    public static View createButton(final Context context, boolean flag) {
        ImageButton button = ViewUtils.createSpinner(context);
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_info));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentDialogs.showConsentSettings(context);
            }
        });
        return button;
    }
}
