package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import ads.AdBannerView;
import app.dialog.AppLinks2;
import app.media.DeviceInfo;
import app.resources.ThemeAttrs;
import app.storage.Template;
import lib.widget.ColumnLayout;
import lib.widget.CopyrightView;
import lib.widget.ViewUtils;
import res.DrawableIds;
import util.ResourceUtils;

public class AboutActivity extends BaseActivity {
    private AdBannerView bannerView;
    private LinearLayout rootLayout;
    private AboutLogoView logoView;
    private LinearLayout linksLayout;
    private LinearLayout.LayoutParams logoParams;
    private LinearLayout.LayoutParams linksParams;
    /**
     * Arrangement currently applied: 0 stacks the logo over the links and 1 puts them side by
     * side. The starting value of -1 matches neither, so the first updateLayout call always
     * applies one of them.
     */
    private int layoutMode = -1;

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    /**
     * Creates the whole about view tree and stores the pieces that updateLayout needs. It must run
     * before updateLayout, whose field accesses would otherwise hit null. It ends with one
     * updateLayout call so the first arrangement fits the current screen.
     */
    private View buildContent(Context context) {
        // Six density-independent pixels converted to pixels, used as the root's padding on all
        // four sides.
        int padding = ResourceUtils.dpToPx(context, 6);

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(padding, padding, padding, padding);

        logoView = new AboutLogoView(context);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks2.sendEmail(context);
            }
        });
        // Width -1 (MATCH_PARENT), height -2 (WRAP_CONTENT), weight 2. In the stacked mode
        // linksParams below uses weight 1, so the logo gets two thirds of the leftover height and
        // the links get one third.
        logoParams = new LinearLayout.LayoutParams(-1, -2, 2);
        rootLayout.addView(logoView, logoParams);

        linksLayout = new LinearLayout(context);
        linksLayout.setOrientation(LinearLayout.VERTICAL);
        linksParams = new LinearLayout.LayoutParams(-1, -2, 1);
        rootLayout.addView(linksLayout, linksParams);

        // One listener serves every link button and reads the target from the button's tag. Two
        // tag prefixes open AboutDetailActivity with a matching intent action, and every other tag
        // is passed to AppLinks2.openUrl.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                // A button without a String tag does nothing when tapped.
                if (!(tag instanceof String)) {
                    return;
                }

                String value = (String) tag;
                if (value.startsWith("changelog://")) {
                    Intent intent = new Intent(context, AboutDetailActivity.class);
                    intent.setAction("changelog");
                    context.startActivity(intent);
                } else if (value.startsWith("translators://")) {
                    Intent intent = new Intent(context, AboutDetailActivity.class);
                    intent.setAction("translators");
                    context.startActivity(intent);
                } else {
                    AppLinks2.openUrl(context, value);
                }
            }
        };
        // Every link button uses the theme's link text color. The two top buttons keep the default
        // typeface, while the column buttons use a condensed sans-serif face with style 0
        // (Typeface.NORMAL).
        int textColor = ResourceUtils.getAttrColor(context, ThemeAttrs.linkTextColor);
        Typeface buttonTypeface = Typeface.create("sans-serif-condensed", 0);

        LinearLayout topLayout = new LinearLayout(context);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setGravity(Gravity.CENTER);
        linksLayout.addView(topLayout);
        // The first two buttons share one centered row and carry the internal prefixes that the
        // click listener handles. Their labels come from string resources.
        topLayout.addView(createLinkButton(context, textColor, Typeface.DEFAULT, ResourceUtils.getString(context, 758), "changelog://", clickListener));
        topLayout.addView(createLinkButton(context, textColor, Typeface.DEFAULT, ResourceUtils.getString(context, 759), "translators://", clickListener));

        // The remaining buttons go into a ColumnLayout with wrap-content params, and that block is
        // centered horizontally inside linksLayout.
        ColumnLayout linkColumns = new ColumnLayout(context);
        ViewGroup.LayoutParams linkParams = new ViewGroup.LayoutParams(-2, -2);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Github", "https://github.com/example-user/PhotoEditor", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "FAQ", "http://qm.qq.com/cgi-bin/qm/qr?_wv=1027&k=YOUR_GROUP_KEY&authKey=YOUR_AUTH_KEY&noverify=0&group_code=YOUR_GROUP_CODE", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Coolapk", "https://www.coolapk.com/u/example-user", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Security", "https://www.virustotal.com/gui/file/e740a5a8bbcc68f830eb04dec60f81c79100fd68b68a95dd2b05eccfd3892ed8", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Privacy", "https://policies.google.com/privacy", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Terms", "https://policies.google.cn/terms", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "License", "https://opensource.org/license/mit/", clickListener), linkParams);
        linkColumns.addView(createLinkButton(context, textColor, buttonTypeface, "Contact", "mailto:developer@photoeditor.example", clickListener), linkParams);

        LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        columnLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        linksLayout.addView(linkColumns, columnLayoutParams);

        CopyrightView copyrightView = new CopyrightView(context);
        int copyrightPadding = ResourceUtils.dpToPx(context, 8);
        copyrightView.setPadding(copyrightPadding, copyrightPadding, copyrightPadding, 0);
        copyrightView.setCopyright(2011, 2025, "Example Developer");
        linksLayout.addView(copyrightView);

        updateLayout();
        return rootLayout;
    }

    /**
     * Chooses mode 1 only when the activity is not in portrait and DeviceInfo.getScreenWidthDp
     * reports at least 800; otherwise it chooses mode 0. For example, a landscape width of 732
     * stays stacked. The params are rewritten only when the mode changes, so repeated calls for
     * the same mode do nothing.
     */
    private void updateLayout() {
        int requestedMode;
        if (!isPortrait() && DeviceInfo.getScreenWidthDp(this) >= 800) {
            requestedMode = 1;
        } else {
            requestedMode = 0;
        }
        if (layoutMode != requestedMode) {
            layoutMode = requestedMode;
            // The same params objects are changed in place and then set again with
            // setLayoutParams, so the views pick up the new values.
            if (layoutMode == 0) {
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                logoParams.width = -1;
                logoParams.height = -2;
                logoParams.weight = 2;
                logoView.setLayoutParams(logoParams);
                linksParams.width = -1;
                linksParams.height = -2;
                linksParams.weight = 1;
                linksLayout.setLayoutParams(linksParams);
                linksLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                // Side by side: a width of 0 with equal weights of 1 splits the row evenly between
                // logo and links, and a height of -1 fills the row's height.
                rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                logoParams.width = 0;
                logoParams.height = -1;
                logoParams.weight = 1;
                logoView.setLayoutParams(logoParams);
                linksParams.width = 0;
                linksParams.height = -1;
                linksParams.weight = 1;
                linksLayout.setLayoutParams(linksParams);
                linksLayout.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    public boolean isSupportedRequest(int id) {
        return ActivityHelper.isSupportedRequest(this, id);
    }

    @Override
    public List getRequiredPermissions() {
        return ActivityHelper.getRequiredPermissions(this, 107);
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        updateLayout();
    }

    /**
     * Returns the banner created in onCreate, which is null until onCreate has run.
     */
    @Override
    public View getContentView() {
        return bannerView;
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed and paused before the base class handles those events. onResume
        // resumes it only after the base class has resumed.
        bannerView.destroyBanner();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        bannerView.pauseBanner();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerView.resumeBanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup versionNameView = getContentLayout();
        // The title comes from a string-resource template whose app_name placeholder is filled
        // with another string resource before it is bound to the app bar.
        Template template = new Template(ResourceUtils.getString(this, 757));
        template.putValue("app_name", ResourceUtils.getString(this, 1));
        getAppBar().bindTitle(template.render());
        // The about view gets height 0 and weight 1, so it takes whatever height the wrap-content
        // banner added after it leaves free.
        versionNameView.addView(this.buildContent(this), new LinearLayout.LayoutParams(-1, 0, 1));
        // The banner is created after buildContent and added last, so it sits below the about
        // content.
        this.bannerView = new AdBannerView(this);
        versionNameView.addView(bannerView, new LinearLayout.LayoutParams(-1, -2));
        attachBanner(bannerView);
    }

    /**
     * Builds a single-line raised button with the given color, typeface and text. The tag string
     * is what the shared click listener later reads to decide where the button leads.
     */
    private Button createLinkButton(Context context, int color, Typeface typeface, String text, String tag, View.OnClickListener clickListener) {
        androidx.appcompat.widget.AppCompatButton button = ViewUtils.createButton(context);
        button.setText(text);
        button.setSingleLine(true);
        button.setTextColor(color);
        button.setTypeface(typeface);
        ViewUtils.setRaised(button, true);
        button.setBackgroundResource(DrawableIds.linkButtonBackground);
        button.setTag(tag);
        button.setOnClickListener(clickListener);
        return button;
    }
}
