/*
 * Manages the user's opt-out choices for analytics and crash reporting. A settings dialog with two
 * switches collects the choices, and a confirmation dialog appears before anything is turned off.
 * The result is stored as a comma-separated opt-out string and pushed into both services. init
 * reads the stored string at startup and applies it through applyServiceFlags, the one place where
 * both services are switched. The saved string is the shared state: showConsentSettings derives
 * its initial switch positions from it, and saveAndApply rewrites it before switching services and
 * logging events.
 */
package app.consent;

import res.DimenIds;

import app.dialog.AppLinks2;
import app.storage.Template;

import services.Analytics;
import services.CrashReporter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import lib.widget.ActionRow;
import lib.widget.OptionDialogBuilder;
import lib.widget.ViewUtils;

import util.ResourceUtils;

/**
 * 同意对话框系统
 * <p>
 * 功能辅助类: {@link ConsentPrefs} 存储同意偏好
 * </p>
 */
public abstract class ConsentDialogs {

    /**
     * 保存并应用偏好
     *
     * @param c             Context
     * @param analyticsOn   Analytics(Firebase)を有効にするか
     * @param crashReportOn CrashReport(Crashlytics)を有効にするか
     * @param changed       前回と異なるか
     */
    static void applyConsent(Context c, boolean analyticsOn, boolean crashReportOn, boolean changed) {
        // Reached only after confirmation; changed decides whether logging happens around the
        // service switch or after it in saveAndApply.
        saveAndApply(c, analyticsOn, crashReportOn, changed);
    }

    /**
     * サービスを無効にしようとする場合の確認ダイアログ
     *
     * @param c             Context
     * @param action        確認時のアクション
     * @param analyticsOn   Analytics(Firebase)を有効にするか
     * @param crashReportOn CrashReport(Crashlytics)を有効にするか
     */
    static void confirmThen(final Context c, final Runnable action, final boolean analyticsOn, final boolean crashReportOn) {
        showConfirmDialog(c, action, analyticsOn, crashReportOn);
    }

    /**
     * 保存済み同意状態を適用
     */
    public static void init(Context c) {
        // getOptOut yields an empty string when nothing is stored, so a fresh install enables both
        // services.
        applyServiceFlags(c, ConsentPrefs.getOptOut(c));
    }

    /**
     * Service SDK全体の有効/無効を設定
     *
     * @param c             Context
     * @param services      OPT-OUT文字列
     */
    public static void applyServiceFlags(Context c, String services) {
        // OPT-OUT 状態に応じてサービスを有効化/無効化
        Analytics.setEnabled(c, !services.contains("analytics"));
        // Matching is by substring, so the token crashlytics disables crash reporting just as
        // crash-report does; "analytics,crash-report" disables both services.
        CrashReporter.setEnabled(!services.contains("crash-report") && !services.contains("crashlytics"));
    }

    // =========================================================================
    // 内部
    // =========================================================================

    private static void saveAndApply(Context c, boolean analyticsOn, boolean crashReportOn,
                                     boolean changed) {
        // 新しいOPT-OUTを計算（false → OPT-OUT項目を追加）
        String services = "";
        // Builds the opt-out list: both off gives "analytics,crash-report", only crash off gives
        // "crash-report", and both on gives an empty string.
        if (!analyticsOn)
            services = "analytics";
        if (!crashReportOn)
            services += (services.isEmpty() ? "" : ",") + "crash-report";

        // Stored before any service is switched, so init restores the same state on the next
        // launch.
        ConsentPrefs.setOptOut(c, services);

        String analyticsAction = (analyticsOn ? "analytics-on" : "analytics-off");
        String crashAction = (crashReportOn ? "crash-report-on" : "crash-report-off");

        // Both events go through Analytics, so they are placed either side of applyServiceFlags
        // depending on analyticsOn, keeping them inside the period when analytics is enabled.
        if (changed) {
            // 無効化する場合、先にログを記録
            if (!analyticsOn) {
                Analytics.logEvent(c, analyticsAction);
                Analytics.logEvent(c, crashAction);
            }

            applyServiceFlags(c, services);

            // 有効化する場合、有効後にログを記録
            if (analyticsOn) {
                Analytics.logEvent(c, analyticsAction);
                Analytics.logEvent(c, crashAction);
            }
        } else {
            // When nothing changed, services are applied first and both events are logged
            // afterwards, whatever the choices are.
            applyServiceFlags(c, services);

            // ログ記録（状態に関わらず常に記録）
            Analytics.logEvent(c, analyticsAction);
            Analytics.logEvent(c, crashAction);
        }
    }

    /**
     * 確認ダイアログ（Google 向け）
     *
     * @param c             Context
     * @param action        確認時のアクション
     * @param analyticsOn   Analytics(Firebase)を有効にするか
     * @param crashReportOn CrashReport(Crashlytics)を有効にするか
     */
    private static void showConfirmDialog(final Context c, final Runnable action, final boolean analyticsOn,
                                          final boolean crashReportOn) {
        // Nothing is being turned off, so the action runs at once with no dialog.
        if (analyticsOn && crashReportOn) {
            action.run();
            return;
        }

        // The message is three resource strings joined by blank lines, rendered as a Template
        // whose app_name and off_services placeholders are filled below.
        String tpl = ResourceUtils.getString(c, 767);
        tpl += "\n\n" + ResourceUtils.getString(c, 768);
        tpl += "\n\n" + ResourceUtils.getString(c, 769);
        Template t = new Template(tpl);
        t.putValue("app_name", ResourceUtils.getString(c, 1));
        String s = "";
        if (!analyticsOn)
            s = "\"Analytics\"";
        // With both off, off_services becomes the two quoted names separated by a comma and space;
        // with one off, only that quoted name.
        if (!crashReportOn)
            s += (s.isEmpty() ? "" : ", ") + "\"Crash Report\"";
        t.putValue("off_services", s);
        OptionDialogBuilder b = new OptionDialogBuilder(c);
        b.setMessage(t.render());
        b.setButtonText(1, ResourceUtils.getString(c, 51));
        b.setButtonText(0, ResourceUtils.getString(c, 53));
        b.setItemClickListener(new OptionDialogBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(OptionDialogBuilder b, int buttonOrItem) {
                // The dialog is dismissed on every click, and only button 0 runs the action, so
                // button 1 closes it without saving anything.
                b.dismissDialog();
                if (buttonOrItem == 0) {
                    action.run();
                }
            }
        });
        ActionRow r = new ActionRow(c);
        // Adds a text button under a divider that opens the privacy policy page.
        r.addTextButton(ResourceUtils.getString(c, 754), 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinks2.openUrl(c, "https://policies.google.cn/privacy");
            }
        });
        b.setContentViewWithDivider(r, true);
        b.show();
    }

    /**
     * 統合設定ダイアログ
     */
    public static void showConsentSettings(final Context c) {
        final OptionDialogBuilder b = new OptionDialogBuilder(c);
        b.setButtonText(1, ResourceUtils.getString(c, 51));
        b.setButtonText(0, ResourceUtils.getString(c, 53));

        // ---- 現在の状態を推定 ----
        String services = ConsentPrefs.getOptOut(c);

        // Uses the same substring rules as applyServiceFlags, so the switches start where init
        // left the services.
        final boolean initialAnalytics = !services.contains("analytics");
        final boolean initialCrash = !services.contains("crash-report") && !services.contains("crashlytics");

        final int paddingLeft = ResourceUtils.getDimensionPixels(c, DimenIds.dialogLabelPadding);
        final int paddingRight = ResourceUtils.getDp(c, 8);
        final int paddingBottom = ResourceUtils.getDp(c, 4);

        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        // An array so the switch listeners can update it in place and ConsentListener can read the
        // final positions when a button is pressed.
        final boolean[] flags = new boolean[] { initialAnalytics, initialCrash };
        String[] items = new String[] { "Analytics", "Crash Report" };
        for (int i = 0; i < 2; i++) {
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPaddingRelative(0, 0, 0, paddingBottom);
            root.addView(row);

            // ラベル
            TextView label = ViewUtils.createStartAlignedTextView(c);
            label.setText(items[i]);
            label.setPaddingRelative(paddingLeft, 0, paddingRight, 0);
            row.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            // スイッチ
            final int rowIndex = i;
            final SwitchCompat toggle = ViewUtils.createMenuView(c);
            toggle.setChecked(flags[i]);
            // The switch caption follows its state, using one of two resource strings; the
            // listener below keeps it in step when toggled.
            toggle.setText(ResourceUtils.getString(c, (flags[i] ? 88 : 89)));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    flags[rowIndex] = isChecked;
                    toggle.setText(ResourceUtils.getString(c, (isChecked ? 88 : 89)));
                }
            });
            row.addView(toggle);
        }

        // 外部リンク（Google プライバシーポリシー）
        ActionRow r = new ActionRow(c);
        r.addTextButton(ResourceUtils.getString(c, 754), 0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLinks2.openUrl(c, "https://policies.google.cn/privacy");
                    }
                });

        b.setCustomView(root);
        b.setContentViewWithDivider(r, true);

        // initialAnalytics lets the listener tell whether the analytics choice differs from the
        // one the dialog opened with.
        b.setItemClickListener(new ConsentListener(flags, c, initialAnalytics));

        b.setSizePercent(320, 0);
        b.show();
    }

}
