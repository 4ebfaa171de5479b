/*
 * Builds the whole update prompt in code, once, from the current version string, an
 * `AppUpdateChecker.UpdateInfo` and a `Listener`. The constructor stacks a gradient hero card over
 * a white body, and every visible string passes through `label` or `localized`, and so through
 * `AppLanguage.translate`. The `required` flag decides several texts and colours, and whether a
 * dismiss button exists at all. Only the update button, the progress bar and the status text are
 * kept in fields. The two `show...` methods switch those three views between the opened state and
 * the failed state after the prompt is on screen.
 */
package com.example.bandwidthbuddy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Update prompt with a header showing the current and latest version, the
 * release notes and the update actions. Later state changes only touch the
 * progress bar, the status text and the update button.
 */
final class AppUpdatePromptView extends LinearLayout {

    /**
     * Click callbacks for the two buttons. `onLater` can only fire when the update is not
     * required, because the later button is only added in that case.
     */
    interface Listener {
        void onUpdate();

        void onLater();
    }

    /**
     * Shared palette for text colours and the brand-coloured backgrounds used by labels, bullets,
     * the progress tint and the update button.
     */
    private static final int INK = Color.rgb(20, 34, 44);
    private static final int MUTED = Color.rgb(91, 111, 121);
    private static final int BRAND = Color.rgb(15, 174, 132);
    private static final int BRAND_DARK = Color.rgb(10, 78, 84);

    private final Context context;
    /**
     * Kept as fields, unlike the rest of the views, because they are the only ones changed after
     * construction.
     */
    private final Button updateButton;
    private final ProgressBar progressBar;
    private final TextView statusText;

    /**
     * `update` is dereferenced right away, so it must be non-null. `listener` is only dereferenced
     * when a button is clicked.
     */
    AppUpdatePromptView(Context context, String currentVersion,
                        AppUpdateChecker.UpdateInfo update, Listener listener) {
        super(context);
        // This must be assigned before any helper runs, since `buildHero`, `label` and the other
        // helpers build their views from this field.
        this.context = context;
        setOrientation(VERTICAL);
        // The card uses 22dp corners, and the hero gradient rounds its top corners by the same
        // 22dp so the two edges line up.
        setBackground(rounded(Color.WHITE, 22));
        setClipToPadding(false);

        addView(buildHero(currentVersion, update), matchWrap());

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(20), dp(18), dp(20), dp(20));
        body.addView(label("本次更新", 16, INK, true));

        LinearLayout notes = buildReleaseNotes(update.releaseNotes);
        LinearLayout.LayoutParams notesParams = matchWrap();
        notesParams.setMargins(0, dp(10), 0, dp(14));
        body.addView(notes, notesParams);

        TextView security = label("熊猫云官网 HTTPS 下载  ·  Android 系统安全安装", 12,
                Color.rgb(50, 105, 96), false);
        security.setGravity(Gravity.CENTER_VERTICAL);
        security.setPadding(dp(12), dp(10), dp(12), dp(10));
        security.setCompoundDrawablesWithIntrinsicBounds(
                android.R.drawable.ic_lock_lock, 0, 0, 0);
        security.setCompoundDrawablePadding(dp(8));
        security.setBackground(rounded(Color.rgb(234, 248, 244), 10));
        body.addView(security, matchWrap());

        // A required update gets a blocking message in red; otherwise a muted explanatory line is
        // shown.
        statusText = label(update.required
                        ? "此版本需要更新后才能继续使用"
                        : "将打开官网安全下载页，由 Android 系统完成下载与安装",
                12,
                update.required ? Color.rgb(174, 69, 61) : MUTED, false);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = matchWrap();
        statusParams.setMargins(0, dp(12), 0, dp(8));
        body.addView(statusText, statusParams);

        // The bar is horizontal and indeterminate, and it starts hidden. Both state methods below
        // also set it to `GONE`.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(BRAND));
        progressBar.setVisibility(GONE);
        body.addView(progressBar, new LayoutParams(MATCH_PARENT, dp(4)));

        updateButton = new AppLanguage.LocalizedButton(context);
        updateButton.setText(update.required ? "立即更新并继续" : "立即安全更新");
        updateButton.setTextColor(Color.WHITE);
        updateButton.setTextSize(16);
        updateButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        updateButton.setAllCaps(false);
        updateButton.setGravity(Gravity.CENTER);
        updateButton.setBackground(rounded(BRAND, 11));
        // Clearing the state list animator drops the default press elevation animation, so the
        // flat rounded background is drawn as set.
        updateButton.setStateListAnimator(null);
        updateButton.setOnClickListener(v -> listener.onUpdate());
        LinearLayout.LayoutParams buttonParams = new LayoutParams(MATCH_PARENT, dp(52));
        buttonParams.setMargins(0, dp(12), 0, 0);
        body.addView(updateButton, buttonParams);

        // A required update offers no dismiss action inside this view; only the update button
        // remains.
        if (!update.required) {
            Button laterButton = new AppLanguage.LocalizedButton(context);
            laterButton.setText("稍后提醒我");
            laterButton.setTextColor(MUTED);
            laterButton.setTextSize(14);
            laterButton.setAllCaps(false);
            laterButton.setGravity(Gravity.CENTER);
            laterButton.setBackgroundColor(Color.TRANSPARENT);
            laterButton.setStateListAnimator(null);
            laterButton.setOnClickListener(v -> listener.onLater());
            body.addView(laterButton, new LayoutParams(MATCH_PARENT, dp(44)));
        }

        addView(body, matchWrap());
    }

    /**
     * Disables and dims the update button so the browser hand-off cannot be triggered twice. The
     * status message depends on whether the system is expected to prompt for the install itself.
     */
    void showOfficialDownloadOpened(boolean autoInstallEnabled) {
        updateButton.setEnabled(false);
        updateButton.setAlpha(0.78f);
        updateButton.setText("已打开官网安全下载页");
        progressBar.setVisibility(GONE);
        statusText.setText(autoInstallEnabled
                ? localized("请在浏览器中下载；完成后由 Android 系统提示安装")
                : localized("请在浏览器中完成下载与系统安装"));
        statusText.setTextColor(Color.rgb(35, 126, 102));
    }

    /**
     * Undoes the disabled state from `showOfficialDownloadOpened`. A click then calls
     * `listener.onUpdate()` again as a retry.
     */
    void showDownloadFailed() {
        updateButton.setEnabled(true);
        updateButton.setAlpha(1f);
        updateButton.setText("重新尝试下载");
        progressBar.setVisibility(GONE);
        statusText.setText(localized("暂时无法开始下载，请检查网络后重试"));
        statusText.setTextColor(Color.rgb(188, 63, 55));
    }

    private View buildHero(String currentVersion, AppUpdateChecker.UpdateInfo update) {
        LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(VERTICAL);
        hero.setPadding(dp(20), dp(18), dp(20), dp(20));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {Color.rgb(12, 43, 52), Color.rgb(12, 98, 88)});
        float radius = dp(22);
        // The eight values are x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the top two corners are rounded, so the hero sits flush on the body
        // below.
        gradient.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        hero.setBackground(gradient);

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.panda_cloud_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(rounded(Color.WHITE, 12));
        logo.setPadding(dp(3), dp(3), dp(3), dp(3));
        top.addView(logo, new LayoutParams(dp(48), dp(48)));
        LinearLayout title = new LinearLayout(context);
        title.setOrientation(VERTICAL);
        title.setPadding(dp(10), 0, 0, 0);
        title.addView(label("熊猫云", 17, Color.WHITE, true));
        title.addView(label("可信应用更新", 12, Color.argb(205, 255, 255, 255), false));
        // Zero width with weight 1 gives the title all the spare row width, which pushes the badge
        // to the right edge.
        top.addView(title, new LayoutParams(0, WRAP_CONTENT, 1));

        TextView badge = label(update.required ? "重要更新" : "新版本", 11, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(10), dp(6), dp(10), dp(6));
        badge.setBackground(rounded(update.required ? Color.rgb(217, 103, 66) : Color.rgb(18, 187, 143), 18));
        top.addView(badge);
        hero.addView(top, matchWrap());

        TextView headline = label("发现更好的熊猫云体验", 23, Color.WHITE, true);
        LinearLayout.LayoutParams headlineParams = matchWrap();
        headlineParams.setMargins(0, dp(18), 0, dp(5));
        hero.addView(headline, headlineParams);
        hero.addView(label("建议升级到最新版本，获得更稳定、安全的资源收益体验。",
                13, Color.argb(220, 255, 255, 255), false));

        LinearLayout versions = new LinearLayout(context);
        versions.setOrientation(HORIZONTAL);
        versions.setGravity(Gravity.CENTER_VERTICAL);
        versions.setPadding(dp(14), dp(12), dp(14), dp(12));
        versions.setBackground(rounded(Color.argb(33, 255, 255, 255), 12));
        // Two equal-weight columns sit on either side of a fixed 38dp arrow, so both versions stay
        // centred in their halves whatever their lengths.
        versions.addView(versionColumn("当前版本", safeVersion(currentVersion), false),
                new LayoutParams(0, WRAP_CONTENT, 1));
        TextView arrow = label("→", 20, Color.rgb(102, 231, 193), true);
        arrow.setGravity(Gravity.CENTER);
        versions.addView(arrow, new LayoutParams(dp(38), WRAP_CONTENT));
        versions.addView(versionColumn("最新版本", safeVersion(update.versionName), true),
                new LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams versionParams = matchWrap();
        versionParams.setMargins(0, dp(16), 0, 0);
        hero.addView(versions, versionParams);

        // The size line appears only for a positive byte count. For any other value `formatSize`
        // would return an empty string anyway.
        if (update.apkSizeBytes > 0) {
            TextView size = label("安装包 " + formatSize(update.apkSizeBytes)
                    + "  ·  官网安全下载", 11, Color.argb(190, 255, 255, 255), false);
            size.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams sizeParams = matchWrap();
            sizeParams.setMargins(0, dp(10), 0, 0);
            hero.addView(size, sizeParams);
        }
        return hero;
    }

    private LinearLayout versionColumn(String label, String value, boolean highlighted) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(label(label, 11, Color.argb(190, 255, 255, 255), false));
        TextView valueView = label(value, 16, highlighted ? Color.rgb(105, 239, 198) : Color.WHITE, true);
        valueView.setGravity(Gravity.CENTER);
        valueView.setPadding(0, dp(3), 0, 0);
        column.addView(valueView);
        return column;
    }

    private LinearLayout buildReleaseNotes(String releaseNotes) {
        LinearLayout notes = new LinearLayout(context);
        notes.setOrientation(VERTICAL);
        // `normalizedNotes` returns between one and four entries, or two fallback entries, so this
        // list is never empty.
        for (String entry : normalizedNotes(releaseNotes)) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.TOP);
            TextView dot = label("✓", 12, Color.WHITE, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(rounded(BRAND, 16));
            LinearLayout.LayoutParams dotParams = new LayoutParams(dp(24), dp(24));
            dotParams.setMargins(0, dp(1), dp(10), 0);
            row.addView(dot, dotParams);
            TextView text = label(entry, 13, Color.rgb(60, 76, 86), false);
            // Notes are capped at 90 characters upstream; the two-line limit also bounds their
            // height on narrow screens.
            text.setMaxLines(2);
            row.addView(text, new LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams rowParams = matchWrap();
            rowParams.setMargins(0, 0, 0, dp(9));
            notes.addView(row, rowParams);
        }
        return notes;
    }

    /**
     * Trims the input and splits it on LF or CRLF. Leading bullets, dashes and spaces are stripped
     * from each line, and lines that end up blank are skipped. The loop stops after four notes.
     * For example, "- Faster sync\n\n• Fix crash" yields ["Faster sync", "Fix crash"]. Null,
     * blank, or input made only of bullet characters falls back to two built-in notes.
     */
    static List<String> normalizedNotes(String raw) {
        List<String> notes = new ArrayList<>();
        String source = raw == null ? "" : raw.trim();
        if (!source.isEmpty()) {
            for (String line : source.split("\\r?\\n")) {
                // The `^` anchor with `replaceFirst` removes only the leading run of marker
                // characters. A dash inside the text is kept.
                String note = line.replaceFirst("^[•\\-\\s]+", "").trim();
                if (note.isEmpty()) continue;
                // A 120-character note becomes its first 89 characters plus "…", 90 characters in
                // total.
                if (note.length() > 90) note = note.substring(0, 89) + "…";
                notes.add(note);
                if (notes.size() == 4) break;
            }
        }
        if (notes.isEmpty()) {
            notes.add("提升资源共享与收益数据同步稳定性");
            notes.add("优化设备状态、安全校验和使用体验");
        }
        return notes;
    }

    /**
     * Bytes are converted with 1024×1024 per MB. Values of 10 MB or more get no decimals, smaller
     * ones get one. For example, 5,767,168 gives "5.5 MB" and 15,728,640 gives "15 MB".
     * `Locale.US` keeps the decimal point a dot in every device locale.
     */
    static String formatSize(long bytes) {
        if (bytes <= 0) return "";
        double megabytes = bytes / (1024d * 1024d);
        return String.format(Locale.US, megabytes >= 10 ? "%.0f MB" : "%.1f MB", megabytes);
    }

    /**
     * Null or blank gives "--". Anything over 18 characters is cut to its first 17 plus "…", so
     * the result never exceeds 18 characters and fits the half-width column.
     */
    private String safeVersion(String version) {
        String value = version == null ? "" : version.trim();
        if (value.isEmpty()) return "--";
        return value.length() > 18 ? value.substring(0, 17) + "…" : value;
    }

    /**
     * Every string goes through `localized` here, including dynamic values such as version names
     * and release notes, not only the fixed texts.
     */
    private TextView label(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(localized(value));
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(true);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private String localized(String value) {
        return AppLanguage.translate(context, value);
    }

    private LayoutParams matchWrap() {
        return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel. For example,
     * 18dp at density 2.75 gives 49.5 + 0.5, which becomes 50.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
