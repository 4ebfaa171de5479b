/*
 * Keeps the chosen UI language in shared preferences, applies it as the process default locale and
 * resource configuration, and translates Chinese source strings at run time into that language.
 * translate passes text through when the language is Chinese or the text has no CJK ideographs.
 * Otherwise it loads the language's JSON catalog from assets once, then tries an exact match, then
 * regex templates whose captured numbers are re-inserted into the translated template, then
 * substring replacement of catalog keys, longest first. Results are memoized per language and text
 * until apply clears the memo. The Localized widget and dialog builder subclasses route their text
 * through translate.
 */
package com.example.bandwidthbuddy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AppLanguage {
    public static final String ENGLISH = "en";
    public static final String PORTUGUESE_BRAZIL = "pt-BR";
    public static final String SPANISH = "es";
    public static final String RUSSIAN = "ru";
    public static final String FRENCH = "fr";
    public static final String CHINESE = "zh-CN";
    public static final String HINDI = "hi";
    /**
     * Every tag normalize can return is in this list.
     */
    public static final List<String> SUPPORTED = Collections.unmodifiableList(Arrays.asList(
            ENGLISH, PORTUGUESE_BRAZIL, SPANISH, RUSSIAN, FRENCH, CHINESE, HINDI));
    private static final String PREFS = "bandwidth_buddy_state";
    private static final String KEY_LANGUAGE = "lang";
    /**
     * Serializes catalog loading so two threads that miss at once still parse a language's asset
     * only once.
     */
    private static final Object CATALOG_LOCK = new Object();
    /**
     * Keyed by normalized tag; entries are never removed, so each catalog is parsed at most once
     * per process.
     */
    private static final Map<String, Catalog> catalogs = new ConcurrentHashMap<>();
    /**
     * Keyed by language, a NUL char and the source text, so one text can hold a different result
     * per language.
     */
    private static final Map<String, String> runtimeCache =
            new ConcurrentHashMap<>();
    /**
     * Each template pattern must match the whole string and captures integer or decimal numbers,
     * for example "12.5/30 分钟" gives "12.5" and "30".
     */
    private static final Pattern MINUTE_PROGRESS =
            Pattern.compile("^(\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?) 分钟$");
    private static final Pattern SHARING_PROGRESS =
            Pattern.compile("^有效共享 (\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?) 分钟$");
    private static final Pattern COMPUTE_PROGRESS =
            Pattern.compile("^累计算力 (\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?) TFs$");
    private static final Pattern USD_COUPON =
            Pattern.compile("^USD (\\d+(?:\\.\\d+)?) 优惠券$");
    private static final Pattern PERCENT_COUPON =
            Pattern.compile("^(\\d+(?:\\.\\d+)?)% 折扣券$");
    private static final Pattern COUPON_MAXIMUM = Pattern.compile(
            "^该优惠券仅适用于不超过 USD (\\d+(?:\\.\\d+)?) 的订单。$");
    private static final Pattern COUPON_MINIMUM = Pattern.compile(
            "^订单满 USD (\\d+(?:\\.\\d+)?) 后可使用该优惠券。$");
    private static final Pattern PERSONAL_RENTAL_LIMIT = Pattern.compile(
            "^个人用户最多可同时租赁 (\\d+) 台设备。当前已占用 (\\d+) 台，本次申请 (\\d+) 台。$");

    private AppLanguage() {
    }

    /**
     * A missing key gives English, and a stored value is normalized again, so an unexpected stored
     * tag still maps to a supported one.
     */
    public static String current(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences.contains(KEY_LANGUAGE)) {
            return normalize(preferences.getString(KEY_LANGUAGE, ENGLISH));
        }
        return ENGLISH;
    }

    /**
     * Matches by prefix on the trimmed, lower-cased tag, so "zh-TW" gives "zh-CN" and "PT" gives
     * "pt-BR"; null, empty or unknown tags give English.
     */
    public static String normalize(String tag) {
        String value =
                tag == null ? "" : tag.trim().toLowerCase(Locale.US);
        if (value.startsWith("zh")) return CHINESE;
        if (value.startsWith("pt")) return PORTUGUESE_BRAZIL;
        if (value.startsWith("es")) return SPANISH;
        if (value.startsWith("ru")) return RUSSIAN;
        if (value.startsWith("fr")) return FRENCH;
        if (value.startsWith("hi")) return HINDI;
        return ENGLISH;
    }

    public static boolean isEnglish(Context context) {
        return ENGLISH.equals(current(context));
    }

    public static String acceptLanguage(Context context) {
        return current(context);
    }

    /**
     * Unknown tags normalize to English and so get "+1".
     */
    public static String registrationCallingCode(String tag) {
        switch (normalize(tag)) {
            case PORTUGUESE_BRAZIL:
                return "+55";
            case SPANISH:
                return "+34";
            case FRENCH:
                return "+33";
            case RUSSIAN:
                return "+7";
            case HINDI:
                return "+91";
            case CHINESE:
                return "+86";
            case ENGLISH:
            default:
                return "+1";
        }
    }

    public static String acceptLanguageFromDefaultLocale() {
        String tag = Locale.getDefault().toLanguageTag();
        return normalize(tag);
    }

    /**
     * SharedPreferences.apply updates the in-memory value at once, so current() sees the new tag
     * even before the disk write finishes.
     */
    public static void persist(Context context, String tag) {
        String normalized = normalize(tag);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, normalized)
                .apply();
        apply(context, normalized);
    }

    public static void applyStored(Context context) {
        apply(context, current(context));
    }

    /**
     * Works on a copy of the current configuration, sets both the JVM default locale and the
     * resources' locale, and drops all memoized translations.
     */
    public static void apply(Context context, String tag) {
        Locale locale = Locale.forLanguageTag(normalize(tag));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        runtimeCache.clear();
    }

    /**
     * Never returns null: a null source gives "".
     */
    public static String translate(Context context, CharSequence source) {
        if (source == null) return "";
        String text = source.toString();
        String language = current(context);
        // Chinese is the source language, and text without ideographs has nothing to translate, so
        // neither needs the catalog.
        if (text.isEmpty() || CHINESE.equals(language) || !containsCjk(text)) {
            return text;
        }
        // The catalog is loaded before the memo is checked, so a missing or broken asset throws
        // IllegalStateException on every call for that language.
        Catalog catalog =
                ensureCatalog(context.getApplicationContext(), language);
        String cacheKey = language + '\0' + text;
        String cached = runtimeCache.get(cacheKey);
        if (cached != null) return cached;
        String translated = catalog.exact.get(text);
        if (translated == null) translated = translatePattern(text, catalog);
        // Fragment replacement always returns a string, so a text no catalog key touches is
        // memoized unchanged.
        if (translated == null) {
            translated = translateFragments(text, catalog.fragments);
        }
        runtimeCache.put(cacheKey, translated);
        return translated;
    }

    /**
     * The template is translated first, then filled with the current language's locale, so a
     * translated template must keep the same placeholders as the source.
     */
    public static String format(
            Context context, String format, Object... args
    ) {
        String translated = translate(context, format);
        return String.format(
                Locale.forLanguageTag(current(context)),
                translated,
                args
        );
    }

    /**
     * Runs only the template step, with an empty fragment list.
     */
    static String translatePatternForTest(
            String text, Map<String, String> exact
    ) {
        return translatePattern(
                text,
                new Catalog(exact, Collections.emptyList())
        );
    }

    /**
     * Tries each template in a fixed order and returns the first hit, or null. Example: "12/30 分钟"
     * matches MINUTE_PROGRESS, the key "%1$s/%2$s 分钟" is looked up, and a value "%1$s/%2$s min"
     * yields "12/30 min".
     */
    private static String translatePattern(
            String text, Catalog catalog
    ) {
        String formatted =
                formatPattern(
                        text,
                        MINUTE_PROGRESS,
                        "%1$s/%2$s 分钟",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted =
                formatPattern(
                        text,
                        SHARING_PROGRESS,
                        "有效共享 %1$s/%2$s 分钟",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted =
                formatPattern(
                        text,
                        COMPUTE_PROGRESS,
                        "累计算力 %1$s/%2$s TFs",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted =
                formatPattern(
                        text,
                        COUPON_MAXIMUM,
                        "该优惠券仅适用于不超过 USD %1$s 的订单。",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted =
                formatPattern(
                        text,
                        COUPON_MINIMUM,
                        "订单满 USD %1$s 后可使用该优惠券。",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted =
                formatPattern(
                        text,
                        PERSONAL_RENTAL_LIMIT,
                        "个人用户最多可同时租赁 %1$s 台设备。当前已占用 %2$s 台，本次申请 %3$s 台。",
                        catalog
                );
        if (formatted != null) return formatted;
        formatted = formatPattern(
                text,
                USD_COUPON,
                "USD %1$s 优惠券",
                catalog
        );
        if (formatted != null) return formatted;
        return formatPattern(
                text,
                PERCENT_COUPON,
                "%1$s%% 折扣券",
                catalog
        );
    }

    /**
     * Returns null when the text does not match in full or the catalog has no non-blank value for
     * the template key. Captured groups are passed as strings in order, so the translated value
     * may use only %1$s up to the pattern's group count. Locale.ROOT is enough because no argument
     * is a number.
     */
    private static String formatPattern(
            String text,
            Pattern sourcePattern,
            String targetFormat,
            Catalog catalog
    ) {
        Matcher matcher = sourcePattern.matcher(text);
        if (!matcher.matches()) return null;
        String format = catalog.exact.get(targetFormat);
        if (format == null || format.trim().isEmpty()) return null;
        Object[] arguments = new Object[matcher.groupCount()];
        for (int index = 0; index < arguments.length; index++) {
            arguments[index] = matcher.group(index + 1);
        }
        return String.format(Locale.ROOT, format, arguments);
    }

    /**
     * A null element becomes "" through translate.
     */
    public static String[] translateArray(
            Context context, String[] source
    ) {
        String[] translated = new String[source.length];
        for (int index = 0; index < source.length; index++) {
            translated[index] = translate(context, source[index]);
        }
        return translated;
    }

    public static Toast makeToast(
            Context context, CharSequence text, int duration
    ) {
        return Toast.makeText(context, translate(context, text), duration);
    }

    /**
     * Checks each UTF-16 char against three blocks only, so kana-only or Hangul-only text, and
     * ideographs outside the basic multilingual plane, which arrive as surrogate chars, give
     * false.
     */
    public static boolean containsCjk(String text) {
        for (int index = 0; index < text.length(); index++) {
            Character.UnicodeBlock block =
                    Character.UnicodeBlock.of(text.charAt(index));
            if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                    || block == Character.UnicodeBlock
                    .CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || block == Character.UnicodeBlock
                    .CJK_COMPATIBILITY_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries come longest key first, so a longer phrase is replaced before any shorter key inside
     * it; with keys "优惠券" and "券", the phrase is replaced whole rather than leaving "优惠" behind.
     * Each key replaces every occurrence in the running result.
     */
    private static String translateFragments(
            String text, List<Map.Entry<String, String>> fragments
    ) {
        String translated = text;
        for (Map.Entry<String, String> fragment : fragments) {
            if (translated.contains(fragment.getKey())) {
                translated = translated.replace(
                        fragment.getKey(), fragment.getValue());
            }
        }
        return translated;
    }

    /**
     * Checked once without the lock and again inside it; only the thread holding the lock builds
     * and publishes a catalog.
     */
    private static Catalog ensureCatalog(
            Context context, String language
    ) {
        Catalog cached = catalogs.get(language);
        if (cached != null) return cached;
        synchronized (CATALOG_LOCK) {
            cached = catalogs.get(language);
            if (cached != null) return cached;
            Map<String, String> values = new HashMap<>();
            // The asset name is the normalized tag, for example "i18n/pt-BR.json".
            try (InputStream input = context.getAssets()
                    .open("i18n/" + normalize(language) + ".json");
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(
                                 input, StandardCharsets.UTF_8))) {
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
                JSONObject object = new JSONObject(json.toString());
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = object.optString(key, "");
                    // Empty keys and blank values are dropped, so a blank translation falls
                    // through to the later steps instead of blanking the text.
                    if (!key.isEmpty() && !value.trim().isEmpty()) {
                        values.put(key, value);
                    }
                }
            } catch (Exception exception) {
                throw new IllegalStateException(
                        "English language catalog is unavailable", exception);
            }
            ArrayList<Map.Entry<String, String>> fragments =
                    new ArrayList<>(values.entrySet());
            // Sorted by key length, descending; keys of equal length keep the unspecified HashMap
            // order.
            Collections.sort(fragments, (left, right) -> Integer.compare(
                    right.getKey().length(), left.getKey().length()));
            Catalog catalog = new Catalog(
                    Collections.unmodifiableMap(values),
                    Collections.unmodifiableList(fragments));
            catalogs.put(language, catalog);
            return catalog;
        }
    }

    /**
     * Applied by every Localized view constructor: text direction follows the locale, with
     * high-quality line breaking and normal hyphenation.
     */
    private static void configureLocalizedText(TextView view) {
        view.setTextDirection(android.view.View.TEXT_DIRECTION_LOCALE);
        view.setBreakStrategy(
                android.text.Layout.BREAK_STRATEGY_HIGH_QUALITY);
        view.setHyphenationFrequency(
                android.text.Layout.HYPHENATION_FREQUENCY_NORMAL);
    }

    public static class LocalizedButton extends Button {
        public LocalizedButton(Context context) {
            super(context);
            // Turns off all-caps so the translated text is shown as written.
            setAllCaps(false);
            configureLocalizedText(this);
        }

        /**
         * TextView's other setText overloads end here, so text set by resource id or plain
         * CharSequence is translated as well.
         */
        @Override
        public void setText(
                CharSequence text, BufferType type
        ) {
            super.setText(translate(getContext(), text), type);
        }
    }

    public static class LocalizedCheckBox extends CheckBox {
        public LocalizedCheckBox(Context context) {
            super(context);
            configureLocalizedText(this);
        }

        @Override
        public void setText(
                CharSequence text, BufferType type
        ) {
            super.setText(translate(getContext(), text), type);
        }
    }

    public static class LocalizedEditText extends EditText {
        public LocalizedEditText(Context context) {
            super(context);
            configureLocalizedText(this);
        }

        /**
         * Only error messages are translated; text the user types is left as entered.
         */
        @Override
        public void setError(CharSequence error) {
            super.setError(translate(getContext(), error));
        }
    }

    /**
     * Translates the CharSequence title, message, button labels and item lists before handing them
     * to AlertDialog.Builder.
     */
    public static class LocalizedDialogBuilder extends AlertDialog.Builder {
        private final Context context;

        public LocalizedDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            return super.setTitle(translate(context, title));
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            return super.setMessage(translate(context, message));
        }

        @Override
        public AlertDialog.Builder setPositiveButton(
                CharSequence text, DialogInterface.OnClickListener listener
        ) {
            return super.setPositiveButton(
                    translate(context, text), listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(
                CharSequence text, DialogInterface.OnClickListener listener
        ) {
            return super.setNegativeButton(
                    translate(context, text), listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(
                CharSequence text, DialogInterface.OnClickListener listener
        ) {
            return super.setNeutralButton(
                    translate(context, text), listener);
        }

        @Override
        public AlertDialog.Builder setItems(
                CharSequence[] items, DialogInterface.OnClickListener listener
        ) {
            return super.setItems(
                    translateItems(items), listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(
                CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener
        ) {
            return super.setSingleChoiceItems(
                    translateItems(items), checkedItem, listener);
        }

        private CharSequence[] translateItems(CharSequence[] source) {
            CharSequence[] translated = new CharSequence[source.length];
            for (int index = 0; index < source.length; index++) {
                translated[index] = translate(context, source[index]);
            }
            return translated;
        }
    }

    public static class LocalizedTextView extends TextView {
        public LocalizedTextView(Context context) {
            super(context);
            configureLocalizedText(this);
        }

        @Override
        public void setText(
                CharSequence text, BufferType type
        ) {
            super.setText(translate(getContext(), text), type);
        }
    }

    /**
     * exact holds every kept key/value pair; fragments holds the same entries ordered longest key
     * first. Both are unmodifiable.
     */
    private static final class Catalog {
        private final Map<String, String> exact;
        private final List<Map.Entry<String, String>> fragments;

        private Catalog(
                Map<String, String> exact,
                List<Map.Entry<String, String>> fragments
        ) {
            this.exact = exact;
            this.fragments = fragments;
        }
    }
}
