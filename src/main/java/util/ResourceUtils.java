/*
 * Turns string indices, dimension, colour and drawable ids, and theme attributes into values for a
 * context. It also keeps the app-wide language, layout direction and translator mode. These
 * settings are read lazily from the app's private preferences into static fields guarded by the
 * class lock. Setters update the field first, then write the preference with apply. getString
 * checks an imported translation before the resources. String resource ids are looked up by name
 * and cached by index. Many public methods are other names that delegate to one implementation, so
 * changing that implementation changes them all.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.ConfigurationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import app.storage.Formats;

/**
 * Access to the app's resources: strings by index, dimensions, colours, tints, drawables, themes,
 * and the chosen language and layout direction.
 *
 * String indices: 1 is the app name, 2 to 16 are the texts of the translation tool and the
 * settings shortcut (see FIXED_TEXTS), and from 18 on index n is key n - 18 of
 * {@link StringKeys}, read from the string resource of the same name, so a language change in the
 * resources takes effect.
 *
 * Ids passed to the dimension, colour and drawable helpers may name a resource or a theme
 * attribute; an attribute is resolved through the context's theme. A dimension below the resource
 * id range is a size in dp.
 */
public abstract class ResourceUtils {
    /**
     * packageName + "_preferences" is the file name the default preferences of PreferenceManager
     * use, so these settings share that file.
     */
    private static final String PREFS_SUFFIX = "_preferences";
    private static final String KEY_LOCALE = "Locale";
    private static final String KEY_LAYOUT_DIRECTION = "LayoutDirection";
    private static final String KEY_TRANSLATOR_MODE = "TranslatorMode";
    /**
     * Stored in the app's internal files folder: getTranslation reads it, importFromUri writes it
     * and resetTranslationFiles deletes it.
     */
    private static final String TRANSLATION_FILE = "strings.import.txt";
    /**
     * importFromUri reads the same name when it is given no uri, so an export with no uri can be
     * imported back without one.
     */
    private static final String EXPORT_FILE = "strings.export.txt";

    /** Texts of the indices 2 to 16, as their callers use them (index 17 has none). */
    private static final String[] FIXED_TEXTS = {
            null,
            null,
            "Translation Tool",         // 2: title of the translation tool page
            "Export",                   // 3: export the strings
            "Import",                   // 4: import a translation
            "Reset",                    // 5: remove the imported translation
            "Language Changelog",       // 6: opens the language changelog
            "Translator Guide",         // 7: opens the translator guide
            "Exported",                 // 8: export succeeded
            "Export failed",            // 9: export failed
            "Imported",                 // 10: import succeeded
            "Import failed",            // 11: import failed
            "Translation reset",        // 12: reset succeeded
            "Reset failed",             // 13: reset failed
            "Translator mode on",       // 14: translator mode switched on
            "Translator mode off",      // 15: translator mode switched off
            "Settings",                 // 16: opens the system settings
    };

    /**
     * Resource ids cached by key index and filled by getStringId. An entry of 0 means the key has
     * not been found yet, and it is looked up again on the next call.
     */
    private static int[] stringIds;
    /**
     * The package taken from R's class name, used for getIdentifier lookups by name.
     */
    private static String resourcePackage;

    /** Language code chosen in the settings, null for the system language. */
    private static String languageCode;
    /**
     * Set once the preference has been read, so a null languageCode (the system language) is not
     * read again.
     */
    private static boolean languageLoaded;
    /** 0 follows the language, 1 forces left to right, 2 forces right to left; -1 not read yet. */
    private static int layoutDirectionMode = -1;
    /** null until read from the preferences. */
    private static Boolean translatorMode;
    /** Texts imported by the translation tool, by key; null when none is loaded. */
    private static HashMap<String, String> translation;
    /**
     * Set once getTranslation has tried the file, so a missing or invalid file is not read for
     * every string. setTranslatorMode, importFromUri and resetTranslationFiles clear it to force a
     * reload.
     */
    private static boolean translationChecked;

    // ---------------------------------------------------------------------------------------
    // Strings

    public static String getString(Context context, int id) {
        // Index 1 comes from the current language's appName, not from a string resource.
        if (id == 1) {
            return getAppName(context);
        }
        // Indices 2 to 16 give fixed English texts. Index 0 and index 17 fall through to the key
        // lookup and throw.
        if (id > 1 && id < FIXED_TEXTS.length) {
            return FIXED_TEXTS[id];
        }
        String[] keys = StringKeys.getKeys();
        // Example: id 18 reads keys[0] and id 20 reads keys[2]; ids 0 and 17 give a negative
        // index, and ids past the key list give one too large, and both throw NotFoundException.
        int index = id - 18;
        if (index < 0 || index >= keys.length) {
            throw new Resources.NotFoundException("String index #" + id);
        }
        String key = keys[index];
        // The imported translation wins key by key; a key it lacks falls back to the resource
        // text.
        HashMap<String, String> map = getTranslation(context);
        if (map != null) {
            String text = map.get(key);
            if (text != null) {
                return text;
            }
        }
        Resources res = context.getResources();
        // A key with no resource of that name gives 0, which is reported as NotFoundException
        // naming the key.
        int resId = getStringId(res, index, key);
        if (resId == 0) {
            throw new Resources.NotFoundException("String resource " + key);
        }
        return res.getString(resId);
    }

    /**
     * string and getViewString are other names for getString, with the same results and
     * exceptions.
     */
    public static String string(Context context, int id) {
        return getString(context, id);
    }

    public static String getViewString(Context context, int id) {
        return getString(context, id);
    }

    /**
     * Synchronized because stringIds is a shared array built lazily; each key's id is looked up by
     * name at most until it is found.
     */
    private static synchronized int getStringId(Resources res, int index, String key) {
        if (stringIds == null) {
            // The array is sized from the key list at the first call; getString and saveExport
            // only pass indices within that list.
            stringIds = new int[StringKeys.getKeys().length];
        }
        int resId = stringIds[index];
        if (resId == 0) {
            // getIdentifier returns 0 when no string has that name; that 0 is stored and looked up
            // again next time.
            resId = res.getIdentifier(key, "string", getResourcePackage());
            stringIds[index] = resId;
        }
        return resId;
    }

    /** The package of the app's resources. */
    private static synchronized String getResourcePackage() {
        if (resourcePackage == null) {
            String name = com.iudesk.android.photo.editos.R.class.getName();
            // Cuts the class name at its last dot: a class named x.y.R gives the package x.y.
            resourcePackage = name.substring(0, name.lastIndexOf('.'));
        }
        return resourcePackage;
    }

    /** The app's name in the current language. */
    public static String getAppName() {
        // With no context, a stored language counts only if an earlier call has loaded it;
        // otherwise the system language decides.
        return getCurrentLanguage(null).appName;
    }

    private static String getAppName(Context context) {
        return getCurrentLanguage(context).appName;
    }

    /** The code of the current language. */
    public static String getAppVersion(Context context) {
        // Gives the same value as getLanguage.
        return getCurrentLanguage(context).code;
    }

    /** The text in the given colour. */
    public static CharSequence colorText(CharSequence text, int color) {
        SpannableString s = new SpannableString(text);
        // The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
        // either end uncoloured.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * colorize, format and formatMessage are other names for colorText.
     */
    public static CharSequence colorize(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence format(CharSequence text, int color) {
        return colorText(text, color);
    }

    public static CharSequence formatMessage(CharSequence text, int color) {
        return colorText(text, color);
    }

    // ---------------------------------------------------------------------------------------
    // Sizes

    public static float getDensity(Context context) {
        // density is the dp-to-pixel factor: 1 at 160 dpi, 2 at 320 dpi.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The display density; BrowserPage uses it as the WebView's initial scale and to turn the
     * WebView scale into a canvas scale.
     */
    public static float getScreenWidth(Context context) {
        return getDensity(context);
    }

    /** dp to pixels, rounded, at least one pixel for a non-zero size. */
    public static int dpToPx(Context context, int dp) {
        // Example: 10 dp at density 2.75 is 27.5 px, rounded to 28.
        return toPixelSize(dp * getDensity(context));
    }

    /**
     * Every method from here to getViewDimensionPixelSize is another name for dpToPx.
     */
    public static int dp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int getDp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPixel(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPxRounded(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int getPixelSize(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dimenToPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int getViewDimensionPixelSize(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /** dp to pixels without rounding. */
    public static float dpToPxFloat(Context context, float dp) {
        // Example: 1.5 dp at density 3 gives 4.5 px, kept as a fraction.
        return dp * getDensity(context);
    }

    public static float dpToPixelFloat(Context context, float dp) {
        return dpToPxFloat(context, dp);
    }

    public static float dpFloat(Context context, float dp) {
        return dpToPxFloat(context, dp);
    }

    /** sp to pixels, rounded. */
    public static int spToPx(Context context, int sp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The sp factor includes the user's font scale, unlike the dp factor of dpToPx.
        return toPixelSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm));
    }

    public static int toScaledPixels(Context context, int sp) {
        return spToPx(context, sp);
    }

    /** Pixels to dp, rounded down. */
    public static int pxToDp(Context context, int px) {
        // The cast truncates: 299 px at density 2 gives 149 dp.
        return (int) (px / getDensity(context));
    }

    /** The width in dp, to compare with width steps such as 600. */
    public static int getWidthBucket(Context context, int widthPx) {
        // Example: 1200 px at density 2 gives 600.
        return pxToDp(context, widthPx);
    }

    private static int toPixelSize(float px) {
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
        int size = (int) (px >= 0 ? px + 0.5f : px - 0.5f);
        if (size != 0) {
            return size;
        }
        if (px == 0) {
            return 0;
        }
        // A non-zero size that rounded to 0 keeps its sign as 1 or -1: 0.3 px gives 1 and -0.3
        // gives -1.
        return px > 0 ? 1 : -1;
    }

    /**
     * A dimension in pixels: a dimen resource, a theme attribute holding a dimension, or, below
     * the resource id range, a size in dp.
     */
    public static int getDimensionPixelSize(Context context, int id) {
        // Resource ids carry their package in the top 8 bits, so an id whose top byte is 0 is read
        // as a count of dp: 8 gives 8 dp in pixels.
        if ((id >>> 24) == 0) {
            return dpToPx(context, id);
        }
        Resources res = context.getResources();
        if ("attr".equals(res.getResourceTypeName(id))) {
            TypedValue tv = resolveAttribute(context, id);
            // The attribute's value is read from the packed dimension data of the resolved
            // TypedValue.
            return TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        }
        return res.getDimensionPixelSize(id);
    }

    /**
     * Every method from here to dimen gives the same result as getDimensionPixelSize.
     */
    public static int getDimenPx(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimenPixels(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimension(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimensionPixel(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimensionPixels(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimensionPx(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int getDimenPixelSize(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int dimenPx(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    /**
     * Gives a dimension in pixels through getDimensionPixelSize; the id is not read as an integer
     * resource.
     */
    public static int getInt(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    public static int dimen(Context context, int id) {
        return getDimensionPixelSize(context, id);
    }

    // Text sizes in pixels

    public static int getTextSize(Context context) {
        // 14 sp is shared by the default, body, label and header sizes below. Small text is 12 sp
        // and titles are 20 sp.
        return spToPx(context, 14);
    }

    public static int getDefaultTextSize(Context context) {
        return getTextSize(context);
    }

    public static int getBodyTextSizePx(Context context) {
        return getTextSize(context);
    }

    public static int getLabelTextSize(Context context) {
        return getTextSize(context);
    }

    public static int getHeaderTextSize(Context context) {
        return getTextSize(context);
    }

    public static int getSmallTextSize(Context context) {
        return spToPx(context, 12);
    }

    public static int getTitleTextSize(Context context) {
        return spToPx(context, 20);
    }

    // Line widths in pixels: a thin line, the wider shadow or outline drawn under it, and a
    // stroke between the two.

    public static int getLineWidth(Context context) {
        return dpToPx(context, 1);
    }

    public static int getInnerWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getInnerStrokeWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getInnerOutlineWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getGridWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getGridLineWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getLightStrokeWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getThinStrokePx(Context context) {
        return getLineWidth(context);
    }

    public static int getDefaultStrokeWidth(Context context) {
        return getLineWidth(context);
    }

    public static int getShadowWidth(Context context) {
        return dpToPx(context, 3);
    }

    public static int getOuterWidth(Context context) {
        return getShadowWidth(context);
    }

    public static int getOuterStrokeWidth(Context context) {
        return getShadowWidth(context);
    }

    public static int getOuterOutlineWidth(Context context) {
        return getShadowWidth(context);
    }

    public static int getGridShadowWidth(Context context) {
        return getShadowWidth(context);
    }

    public static int getStrokeWidth(Context context) {
        return dpToPx(context, 2);
    }

    public static int getThickStrokePx(Context context) {
        return getStrokeWidth(context);
    }

    // ---------------------------------------------------------------------------------------
    // Colours

    private static TypedValue resolveAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, references are followed to the final value. An attribute the
        // theme does not define throws NotFoundException with the id in hex.
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            throw new Resources.NotFoundException("Theme attribute #0x" + Integer.toHexString(attr));
        }
        return tv;
    }

    private static boolean isAttribute(Context context, int id) {
        // getResourceTypeName throws NotFoundException for an id that names no resource, so colour
        // lookups fail on such ids.
        return "attr".equals(context.getResources().getResourceTypeName(id));
    }

    /** A colour from a colour resource or from a theme attribute. */
    public static int getColor(Context context, int id) {
        if (isAttribute(context, id)) {
            TypedValue tv = resolveAttribute(context, id);
            // An attribute holding a literal colour gives it directly. One that refers to a colour
            // resource is read through ContextCompat, which gives a state list's default colour.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
            return ContextCompat.getColor(context, tv.resourceId);
        }
        return ContextCompat.getColor(context, id);
    }

    /**
     * Every method from here to themeColor is another name for getColor.
     */
    public static int getColorById(Context context, int id) {
        return getColor(context, id);
    }

    public static int getColorRes(Context context, int id) {
        return getColor(context, id);
    }

    public static int getAttrColor(Context context, int id) {
        return getColor(context, id);
    }

    public static int getThemeColor(Context context, int id) {
        return getColor(context, id);
    }

    public static int resolveColor(Context context, int id) {
        return getColor(context, id);
    }

    public static int resolveColorAttr(Context context, int id) {
        return getColor(context, id);
    }

    public static int getColorFromAttr(Context context, int id) {
        return getColor(context, id);
    }

    public static int getAttrValue(Context context, int id) {
        return getColor(context, id);
    }

    public static int themeColor(Context context, int id) {
        return getColor(context, id);
    }

    /** A colour state list from a colour resource or from a theme attribute. */
    public static ColorStateList getColorStateList(Context context, int id) {
        if (isAttribute(context, id)) {
            TypedValue tv = resolveAttribute(context, id);
            // An attribute that refers to a resource is loaded as a state list; a literal colour
            // becomes a list with that one colour.
            if (tv.resourceId != 0) {
                return AppCompatResources.getColorStateList(context, tv.resourceId);
            }
            return ColorStateList.valueOf(tv.data);
        }
        return AppCompatResources.getColorStateList(context, id);
    }

    public static ColorStateList getAttrColorStateList(Context context, int id) {
        return getColorStateList(context, id);
    }

    public static ColorStateList getTint(Context context, int id) {
        return getColorStateList(context, id);
    }

    /** The theme's primary text colours. */
    public static ColorStateList getTextColorList(Context context) {
        return getColorStateList(context, android.R.attr.textColorPrimary);
    }

    /**
     * This overload takes no id, and like the names around it gives the primary text colours of
     * getTextColorList.
     */
    public static ColorStateList getColorStateList(Context context) {
        return getTextColorList(context);
    }

    public static ColorStateList getPrimaryTextColor(Context context) {
        return getTextColorList(context);
    }

    public static ColorStateList getTextColor(Context context) {
        return getTextColorList(context);
    }

    public static ColorStateList textColor(Context context) {
        return getTextColorList(context);
    }

    /** The theme's secondary text colours. */
    public static ColorStateList secondaryColor(Context context) {
        return getColorStateList(context, android.R.attr.textColorSecondary);
    }

    /**
     * Gives the primary text colours, the same list as getTextColorList.
     */
    public static ColorStateList getDefaultTitleTint(Context context) {
        return getTextColorList(context);
    }

    /**
     * The tint of icons: the theme's control colour, the accent colour when selected, checked or
     * activated, and faded when disabled.
     */
    public static ColorStateList getIconTint(Context context) {
        // Only the default colour of colorControlNormal is kept; the states of this tint are the
        // ones built below.
        int normal = getColorStateList(context, androidx.appcompat.R.attr.colorControlNormal).getDefaultColor();
        int accent = getColor(context, androidx.appcompat.R.attr.colorAccent);
        // A ColorStateList uses the first entry whose states match, so order sets priority: a
        // disabled view is faded even when selected, and the empty set last matches any other
        // state.
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}},
                new int[]{fade(normal), accent, accent, accent, normal});
    }

    /**
     * Every method from here to foregroundColor is another name for getIconTint.
     */
    public static ColorStateList getIconTintList(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList getTintList(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList tintList(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList colorStateList(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList getDefaultTint(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList getThemeTint(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList getButtonTint(Context context) {
        return getIconTint(context);
    }

    public static ColorStateList foregroundColor(Context context) {
        return getIconTint(context);
    }

    /** The accent colour, faded when disabled. */
    public static ColorStateList getAccentTint(Context context) {
        int accent = getColor(context, androidx.appcompat.R.attr.colorAccent);
        // The disabled entry comes first so it beats the catch-all empty set that follows.
        return new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{fade(accent), accent});
    }

    /** The control colour, faded. */
    public static ColorStateList getMutedTint(Context context) {
        int normal = getColorStateList(context, androidx.appcompat.R.attr.colorControlNormal).getDefaultColor();
        // One faded colour for every state.
        return ColorStateList.valueOf(fade(normal));
    }

    private static int fade(int color) {
        // Keeps the RGB bits and scales alpha by 97/255: 255 becomes 97, and 128 becomes 48 (12416
        // / 255, truncated).
        return (color & 0x00FFFFFF) | ((Color.alpha(color) * 97 / 255) << 24);
    }

    // ---------------------------------------------------------------------------------------
    // Drawables

    /** A drawable resource, or the one a theme attribute names; null for id 0. */
    public static Drawable getDrawable(Context context, int id) {
        // Id 0 returns null before any resource lookup.
        if (id == 0) {
            return null;
        }
        // resolveThemeResId swaps an attribute for the drawable it names.
        return AppCompatResources.getDrawable(context, resolveThemeResId(context, id));
    }

    /**
     * Every method from here to getIcon(Context, int) is another name for getDrawable.
     */
    public static Drawable drawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable loadDrawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable getIconDrawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable getViewDrawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable getThemeDrawable(Context context, int id) {
        return getDrawable(context, id);
    }

    public static Drawable getIcon(Context context, int id) {
        return getDrawable(context, id);
    }

    /** The drawable resource of the given name. */
    public static Drawable drawableNamed(Context context, String name) {
        // An unknown name gives id 0, which getDrawable turns into null.
        return getDrawable(context, context.getResources().getIdentifier(name, "drawable", getResourcePackage()));
    }

    /** A drawable resource tinted with the given colours. */
    public static Drawable getTintedDrawable(Context context, int id, ColorStateList tint) {
        return tintDrawable(getDrawable(context, id), tint);
    }

    public static Drawable getTintedDrawable(Context context, int id) {
        // With no tint given, the icon tint is used, so the drawable follows the enabled,
        // selected, checked and activated states.
        return getTintedDrawable(context, id, getIconTint(context));
    }

    public static Drawable tintedDrawable(Context context, int id, ColorStateList tint) {
        return getTintedDrawable(context, id, tint);
    }

    public static Drawable getTintedIcon(Context context, int id, ColorStateList tint) {
        return getTintedDrawable(context, id, tint);
    }

    public static Drawable getTintedIcon(Context context, int id) {
        return getTintedDrawable(context, id);
    }

    public static Drawable getIcon(Context context, int id, ColorStateList tint) {
        return getTintedDrawable(context, id, tint);
    }

    /** An icon tinted with the icon tint, which follows the enabled and selected states. */
    public static Drawable getStateDrawable(Context context, int id) {
        return getTintedDrawable(context, id);
    }

    public static Drawable getToggleDrawable(Context context, int id) {
        return getTintedDrawable(context, id);
    }

    /** The drawable, mutated so the tint stays its own, with the given tint. */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        if (drawable == null) {
            return null;
        }
        // The returned object can be a wrapper rather than the drawable passed in, so callers must
        // use the result.
        Drawable d = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(d, tint);
        return d;
    }

    public static Drawable tint(Drawable drawable, ColorStateList tint) {
        return tintDrawable(drawable, tint);
    }

    public static Drawable applyTint(Drawable drawable, ColorStateList tint) {
        return tintDrawable(drawable, tint);
    }

    /** The drawable in a wrapper of its own, so setting a tint or state on it leaves others. */
    public static Drawable wrapIcon(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        return DrawableCompat.wrap(drawable.mutate());
    }

    public static Drawable wrapDrawable(Drawable drawable) {
        return wrapIcon(drawable);
    }

    /** The resource a theme attribute names; any other id is returned as it is. */
    public static int resolveThemeResId(Context context, int id) {
        // Ids whose top byte is 0 are passed through without asking the resources, so small
        // numbers do not throw here.
        if ((id >>> 24) != 0 && isAttribute(context, id)) {
            // The resourceId is 0 when the attribute holds a plain value rather than a reference.
            return resolveAttribute(context, id).resourceId;
        }
        return id;
    }

    /**
     * resolveThemeStyle and getIconId are other names for resolveThemeResId.
     */
    public static int resolveThemeStyle(Context context, int id) {
        return resolveThemeResId(context, id);
    }

    public static int getIconId(Context context, int id) {
        return resolveThemeResId(context, id);
    }

    // ---------------------------------------------------------------------------------------
    // Themes

    /**
     * The context with the given theme style over it (or the style a theme attribute names); the
     * context itself for 0.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        if (themeResId == 0) {
            return context;
        }
        // The style is laid over the context's own theme.
        return new ContextThemeWrapper(context, resolveThemeResId(context, themeResId));
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return createThemedContext(context, themeResId);
    }

    private static boolean isLightTheme(Context context) {
        TypedValue tv = new TypedValue();
        // The theme's isLightTheme wins. A theme that does not set it counts as light unless the
        // configuration is in night mode.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, tv, true)) {
            return tv.data != 0;
        }
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }

    /** "light" or "dark", after the context's theme. */
    public static String getThemeName(Context context) {
        return isLightTheme(context) ? "light" : "dark";
    }

    public static String getTheme(Context context) {
        return getThemeName(context);
    }

    /** The name shown for a theme setting value: "" dark, "light", "system", "black". */
    public static String getThemeName(Context context, String theme) {
        if ("light".equals(theme)) {
            // Indices 722, 723, 720 and 721 are string keys 704, 705, 702 and 703, since getString
            // subtracts 18.
            return getString(context, 722);
        }
        if ("system".equals(theme)) {
            return getString(context, 723);
        }
        if ("black".equals(theme)) {
            return getString(context, 720);
        }
        // Any other value, including null or "", is shown with the dark name.
        return getString(context, 721);
    }

    public static String getThemeInfo(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Gives text such as "dark/night" or "light/notnight".
        return getThemeName(context) + (night == Configuration.UI_MODE_NIGHT_YES ? "/night" : "/notnight");
    }

    // ---------------------------------------------------------------------------------------
    // Language and layout direction

    private static SharedPreferences getPrefs(Context context) {
        // The application context makes every caller use the same preferences; the given context
        // is used when there is none.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        return app.getSharedPreferences(app.getPackageName() + PREFS_SUFFIX, Context.MODE_PRIVATE);
    }

    private static synchronized String getLanguageCode(Context context) {
        // A null context cannot read the preferences, so the flag stays false and a later call
        // with a context loads the value.
        if (!languageLoaded && context != null) {
            languageCode = getPrefs(context).getString(KEY_LOCALE, null);
            languageLoaded = true;
        }
        return languageCode;
    }

    private static Locale getSystemLocale() {
        // Resources.getSystem holds the device configuration, which applyLanguage leaves
        // untouched, so this still gives the system language after a language is chosen.
        Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
        return locale != null ? locale : Locale.getDefault();
    }

    /** The language of the list that matches the locale, or null. */
    private static Languages.LanguageInfo findLanguage(Locale locale) {
        String language = locale.getLanguage();
        // Java can report the old codes iw and in for Hebrew and Indonesian; these are mapped to
        // the codes the list uses.
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }
        String country = locale.getCountry();
        if ("zh".equals(language)) {
            // Chinese becomes traditional for the Hant script or the regions TW, HK and MO, and
            // simplified otherwise: zh-Hans-SG gives zh-CN.
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return Languages.findByCode(traditional ? "zh-TW" : "zh-CN");
        }
        // The lookup tries language-region such as "pt-BR", then the language alone, then the
        // first listed code that starts with the language and a hyphen.
        Languages.LanguageInfo info = Languages.findByCode(language + "-" + country);
        if (info == null) {
            info = Languages.findByCode(language);
        }
        if (info == null) {
            // When several codes share a language, the order of getAllSortedByNativeName decides
            // which one is taken.
            for (Object o : Languages.getAllSortedByNativeName()) {
                Languages.LanguageInfo li = (Languages.LanguageInfo) o;
                if (li.code.startsWith(language + "-")) {
                    return li;
                }
            }
        }
        return info;
    }

    /** The language in use: the chosen one, else the system's if listed, else English. */
    private static Languages.LanguageInfo getCurrentLanguage(Context context) {
        Languages.LanguageInfo info = Languages.findByCode(getLanguageCode(context));
        if (info == null) {
            info = findLanguage(getSystemLocale());
        }
        return info != null ? info : Languages.getDefault();
    }

    /** {chosen language code or null for the system language, code of the system language}. */
    public static String[] getLanguageCodes(Context context) {
        Languages.LanguageInfo system = findLanguage(getSystemLocale());
        // The second entry is null when the system language is not in the list.
        return new String[]{getLanguageCode(context), system != null ? system.code : null};
    }

    /** The native name of the language in use. */
    public static String getLanguageName(Context context) {
        return getCurrentLanguage(context).nativeName;
    }

    /** The code of the language in use. */
    public static String getLanguage(Context context) {
        return getCurrentLanguage(context).code;
    }

    /**
     * Stores the chosen language (null for the system language) and applies it to the app's
     * resources. Returns 0 when the language changed, 1 when it stayed, -1 for an unknown code.
     */
    public static int setLanguage(Context context, String code) {
        // An unknown code is rejected before anything is stored, so this method never writes a
        // code that is not in the list.
        if (code != null && Languages.findByCode(code) == null) {
            return -1;
        }
        String old = getLanguageCode(context);
        // The comparison handles null: null against null counts as unchanged and returns 1.
        if (code == null ? old == null : code.equals(old)) {
            return 1;
        }
        // The fields are set under the class lock, which the synchronized getters use.
        synchronized (ResourceUtils.class) {
            languageCode = code;
            languageLoaded = true;
        }
        // apply writes in the background, but the field is already set, so reads in this process
        // see the new language at once.
        getPrefs(context).edit().putString(KEY_LOCALE, code).apply();
        // Only this context and the app's resources get the locale now; other running activities
        // take it when setupActivity runs for them.
        applyLanguage(context);
        return 0;
    }

    private static Locale getLanguageLocale(Context context) {
        String code = getLanguageCode(context);
        // forLanguageTag reads hyphenated codes such as "zh-TW" and "pt-BR".
        return code != null ? Locale.forLanguageTag(code) : getSystemLocale();
    }

    private static void applyLocale(Resources res, Locale locale) {
        // A copy of the configuration is changed and written back with updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Puts the language in use into the resources of the context and the app, and the formats. */
    private static void applyLanguage(Context context) {
        Locale locale = getLanguageLocale(context);
        // Locale.setDefault also changes the default that String.format and other calls without a
        // locale use.
        Locale.setDefault(locale);
        applyLocale(context.getResources(), locale);
        Context app = context.getApplicationContext();
        // An activity's resources are separate from the app's, so both are updated, but only once
        // when they are the same object.
        if (app != null && app.getResources() != context.getResources()) {
            applyLocale(app.getResources(), locale);
        }
        // Formats gets the list's code, which can differ from the locale: a system locale of
        // zh-Hant-HK gives "zh-TW".
        Formats.applyLocale(getCurrentLanguage(context).code);
    }

    /** Applies the language and the layout direction to a starting activity. */
    public static void setupActivity(Activity activity) {
        applyLanguage(activity);
        // The language is applied first, then the direction on the decor view.
        applyLayoutDirection(activity.getWindow().getDecorView());
    }

    /** Gives a view set as an activity's content the chosen layout direction. */
    public static void checkContentView(View view) {
        // checkContentView, setupRootLayout and applyRootStyle all do the same thing; in mode 0
        // none of them changes the view.
        applyLayoutDirection(view);
    }

    /** Gives the root view of a dialog the chosen layout direction. */
    public static void setupRootLayout(View view) {
        applyLayoutDirection(view);
    }

    public static void applyRootStyle(View view) {
        applyLayoutDirection(view);
    }

    private static void applyLayoutDirection(View view) {
        if (view == null) {
            return;
        }
        // In mode 0 the view's direction is left alone, so it follows the locale and its parent.
        int mode = getLayoutDirectionMode(view.getContext());
        if (mode == 1) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        } else if (mode == 2) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /** 0 follows the language, 1 left to right, 2 right to left. */
    public static synchronized int getLayoutDirectionMode(Context context) {
        if (layoutDirectionMode < 0) {
            // Read from the preferences only once; after that it changes only through
            // setLayoutDirectionMode.
            layoutDirectionMode = getPrefs(context).getInt(KEY_LAYOUT_DIRECTION, 0);
        }
        return layoutDirectionMode;
    }

    public static void setLayoutDirectionMode(Context context, int mode) {
        synchronized (ResourceUtils.class) {
            // Views already set up keep their direction; the new mode applies the next time
            // applyLayoutDirection runs.
            layoutDirectionMode = mode;
        }
        getPrefs(context).edit().putInt(KEY_LAYOUT_DIRECTION, mode).apply();
    }

    /** Whether layouts run right to left, after the chosen direction or the language. */
    public static boolean isRtl(Context context) {
        int mode = getLayoutDirectionMode(context);
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        // In mode 0 the direction comes from the configuration, which follows the locale that
        // applyLanguage set.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtlLayout(Context context) {
        return isRtl(context);
    }

    public static Locale getLocale(Configuration configuration) {
        return ConfigurationCompat.getLocales(configuration).get(0);
    }

    public static Locale getLocale(Context context) {
        return getLocale(context.getResources().getConfiguration());
    }

    public static String getLocaleName(Context context) {
        return String.valueOf(getLocale(context));
    }

    public static String getConfigLocales(Configuration configuration) {
        // Gives all locales as comma-separated tags, such as "en-US,fr-FR".
        return ConfigurationCompat.getLocales(configuration).toLanguageTags();
    }

    /** The chosen layout direction mode and the direction of the configuration. */
    public static String getDirInfo(Context context) {
        int dir = context.getResources().getConfiguration().getLayoutDirection();
        // Gives text such as "2/rtl" or "0/ltr".
        return getLayoutDirectionMode(context) + (dir == View.LAYOUT_DIRECTION_RTL ? "/rtl" : "/ltr");
    }

    // ---------------------------------------------------------------------------------------
    // Translation tool: an imported file of "key=text" lines replaces the texts of its keys
    // while translator mode is on.

    public static synchronized boolean isTranslatorMode(Context context) {
        if (translatorMode == null) {
            // Read from the preferences once, then kept until setTranslatorMode changes it.
            translatorMode = getPrefs(context).getBoolean(KEY_TRANSLATOR_MODE, false);
        }
        return translatorMode;
    }

    public static void setTranslatorMode(Context context, boolean enabled) {
        synchronized (ResourceUtils.class) {
            translatorMode = enabled;
            // Clearing the cache makes the next getString reload, so switching on loads the
            // imported texts and switching off drops them.
            translation = null;
            translationChecked = false;
        }
        getPrefs(context).edit().putBoolean(KEY_TRANSLATOR_MODE, enabled).apply();
    }

    public static synchronized boolean isTranslationLoaded() {
        // Reports only what has been loaded: it stays false after a reset until some string is
        // read, even if the file exists.
        return translation != null;
    }

    private static File getTranslationFile(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), TRANSLATION_FILE);
    }

    private static synchronized HashMap<String, String> getTranslation(Context context) {
        // The file is loaded at most once per reset; a read error leaves null, which means
        // resource texts are used.
        if (!translationChecked) {
            translationChecked = true;
            translation = null;
            // Outside translator mode the translation stays null, even when the file exists.
            if (isTranslatorMode(context)) {
                File file = getTranslationFile(context);
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        translation = parseTranslation(in);
                    } catch (IOException e) {
                        translation = null;
                    }
                }
            }
        }
        return translation;
    }

    /** Reads "key=text" lines; \n in a text stands for a line break. Null when no key is known. */
    private static HashMap<String, String> parseTranslation(InputStream in) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            // Lines starting with # are skipped, as are lines with no '=' or an empty key. The
            // text is everything after the first '=', so it may contain further '='.
            if (eq <= 0 || line.startsWith("#")) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            // Keys not in StringKeys are dropped, so a file with no known key counts as invalid.
            if (StringKeys.indexOf(key) >= 0) {
                // The text is not trimmed, and a literal \n becomes a line break: "k=x\ny" gives
                // x, a line break, then y.
                map.put(key, line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Writes every key with its text as "key=text" lines to the document, or without one to
     * strings.export.txt in the app's external files folder. With useTranslation the imported
     * texts are written where there are some, else the texts of the resources.
     */
    public static boolean saveExport(Context context, boolean useTranslation, Uri uri) {
        // With translator mode off getTranslation returns null, so even with useTranslation the
        // resource texts are written.
        HashMap<String, String> map = useTranslation ? getTranslation(context) : null;
        Resources res = context.getResources();
        String[] keys = StringKeys.getKeys();
        try {
            OutputStream out;
            if (uri != null) {
                // "wt" truncates the document, so a shorter export leaves none of the old bytes at
                // its end.
                out = context.getContentResolver().openOutputStream(uri, "wt");
            } else {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    return false;
                }
                out = new FileOutputStream(new File(dir, EXPORT_FILE));
            }
            // The resolver can return null, which is reported as failure.
            if (out == null) {
                return false;
            }
            try (Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                for (int i = 0; i < keys.length; i++) {
                    String text = map != null ? map.get(keys[i]) : null;
                    if (text == null) {
                        int resId = getStringId(res, i, keys[i]);
                        // A key with no resource is written with an empty text, so every key
                        // appears in the export.
                        text = resId != 0 ? res.getString(resId) : "";
                    }
                    // Line breaks are written as \n, the reverse of parseTranslation, so each
                    // entry stays on one line.
                    w.write(keys[i] + "=" + text.replace("\n", "\\n") + "\n");
                }
            }
            return true;
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * Reads a translation from the document, or without one from strings.export.txt in the app's
     * external files folder, and keeps it in the app's files.
     */
    public static boolean importFromUri(Context context, Uri uri) {
        byte[] data;
        try {
            InputStream in;
            if (uri != null) {
                in = context.getContentResolver().openInputStream(uri);
            } else {
                File dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    return false;
                }
                in = new FileInputStream(new File(dir, EXPORT_FILE));
            }
            if (in == null) {
                return false;
            }
            // try-with-resources closes the stream, whichever branch opened it.
            try (InputStream is = in) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = is.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                data = buf.toByteArray();
            }
            // The whole input is read first and checked before the stored file is touched; a file
            // with no known key returns false and keeps the old translation.
            if (parseTranslation(new java.io.ByteArrayInputStream(data)) == null) {
                return false;
            }
            // The bytes are stored exactly as received.
            try (OutputStream out = new FileOutputStream(getTranslationFile(context))) {
                out.write(data);
            }
        } catch (IOException | SecurityException e) {
            return false;
        }
        // Forces a reload, so in translator mode the new texts apply to strings read from now on.
        synchronized (ResourceUtils.class) {
            translationChecked = false;
            translation = null;
        }
        return true;
    }

    /** Deletes the imported translation. */
    public static boolean resetTranslationFiles(Context context) {
        File file = getTranslationFile(context);
        // A missing file counts as success. A failed delete returns false, but the cached
        // translation is dropped either way.
        boolean ok = !file.exists() || file.delete();
        synchronized (ResourceUtils.class) {
            translationChecked = false;
            translation = null;
        }
        return ok;
    }
}
