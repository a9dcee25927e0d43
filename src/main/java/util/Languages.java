/*
 * Holds a fixed table of the languages the app offers, each with its display names, text
 * direction, number-formatting symbols, localized app name, icon resource id and version number.
 * Lookups scan this one static array: findByCode matches a code exactly, getDefault returns the
 * first entry, and getAllSortedByNativeName returns a copy ordered by native name. The array is
 * built once at class load and never modified by the shown code, so callers of every method share
 * the same LanguageInfo instances.
 */
package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only static members and nested types are declared here, and the class is abstract, so it acts as
 * a holder for the table and its lookups rather than something to instantiate.
 */
public abstract class Languages {
	/**
	 * Per-language symbols and pattern strings for numbers and percentages; entries differ in
	 * which character separates groups and decimals and in pattern shape, e.g. "hi" groups as
	 * "#,##,##0.##" and "tr" puts the percent sign before the number.
	 */
	public static class NumberFormatInfo {
		public final String percentPattern;
		public final String numberPattern;
		public final char percentSign;
		public final char decimalSeparator;
		public final char groupingSeparator;
		public final char minusSign;

		/**
		 * Argument order differs from field order: percentSign comes first, then percentPattern,
		 * the two separators, minusSign and finally numberPattern, so table rows must follow this
		 * order.
		 */
		public NumberFormatInfo(char percentSign, String percentPattern, char decimalSeparator, char groupingSeparator, char minusSign, String numberPattern) {
			this.percentSign = percentSign;
			this.percentPattern = percentPattern;
			this.decimalSeparator = decimalSeparator;
			this.groupingSeparator = groupingSeparator;
			this.minusSign = minusSign;
			this.numberPattern = numberPattern;
		}
	}

	/** Info about a particular language, stored as final fields. */
	public static class LanguageInfo {
		/** This is the ISO 639-1 two-letter language code, possibly with a dash followed by an ISO 3166-1 two-letter country code. */
		public final String code;
		/** This is the English name for this language. */
		public final String name;
		/** This is the name for this language written in the language itself. */
		public final String nativeName;
		/**
		 * True only for the "ar", "fa" and "he" entries in the table.
		 */
		public final boolean rightToLeft;
		public final NumberFormatInfo numberFormat;
		/** This is the app's name in this language. */
		public final String appName;
		/**
		 * Filled from the flagIconRes argument; the table passes ids from ResourceIds.IconIds.
		 */
		public final int iconRes;
		/** Version number of this language, 0 for English. */
		public final int version;

		/**
		 * Arguments run code, English name, native name, direction, number format, app name, icon
		 * id, version, matching the column order of every row in LANGUAGES.
		 */
		public LanguageInfo(String code, String name, String nativeName, boolean rightToLeft, NumberFormatInfo numberFormat, String appName, int flagIconRes, int version) {
			this.code = code;
			this.name = name;
			this.nativeName = nativeName;
			this.rightToLeft = rightToLeft;
			this.numberFormat = numberFormat;
			this.appName = appName;
			iconRes = flagIconRes;
			this.version = version;
		}
	}

	/**
	 * English must stay at index 0 because getDefault returns LANGUAGES[0]. Codes should be
	 * unique, since findByCode returns the first row whose code matches and any later duplicate
	 * could never be found.
	 */
	private static final LanguageInfo[] LANGUAGES = {
			new LanguageInfo("en", "English", "English", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_en, 0),
			new LanguageInfo("ar", "Arabic", "العربية", true, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "محرر الصور", ResourceIds.IconIds.ic_ar, 2023091600),
			new LanguageInfo("az", "Azerbaijani", "Azərbaycan", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_az, 2023091600),
			new LanguageInfo("bn", "Bengali", "বাংলা", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_bn, 2020042500),
			new LanguageInfo("cs", "Czech", "Čeština", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '\u00a0', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_cs, 2024100900),
			new LanguageInfo("de", "German", "Deutsch", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_de, 2024100900),
			new LanguageInfo("el", "Greek", "Ελληνικά", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_el, 2015072010),
			new LanguageInfo("es", "Spanish", "Español", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_es, 2024100900),
			new LanguageInfo("es-US", "Spanish (Americas)", "Español (América)", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_es_us, 2024100900),
			new LanguageInfo("fa", "Persian", "فارسی", true, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_fa, 2024110500),
			new LanguageInfo("fr", "French", "Français", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '\u202F', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_fr, 2024082100),
			new LanguageInfo("he", "Hebrew", "עִבְרִית", true, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_he, 2023010100),
			new LanguageInfo("hi", "Hindi", "हिन्दी", false, new NumberFormatInfo('%', "#,##,##0.##%", '.', ',', '-', "#,##,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_hi, 2020041600),
			new LanguageInfo("hu", "Hungarian", "Magyar", false, new NumberFormatInfo('%', "#,##0.##%", ',', '\u00a0', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_hu, 2022031900),
			new LanguageInfo("id", "Indonesian", "Indonesia", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_id, 2020063000),
			new LanguageInfo("it", "Italian", "Italiano", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_it, 2024082100),
			new LanguageInfo("ja", "Japanese", "日本語", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_ja, 2016070430),
			new LanguageInfo("ko", "Korean", "한국어", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_ko, 2025010900),
			new LanguageInfo("ms", "Malay", "Melayu", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "Penyunting Foto", ResourceIds.IconIds.ic_ms, 2014101810),
			new LanguageInfo("nl", "Dutch", "Nederlands", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_nl, 2019100200),
			new LanguageInfo("pl", "Polish", "Polski", false, new NumberFormatInfo('%', "#,##0.##%", ',', '\u00a0', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_pl, 2021032400),
			new LanguageInfo("pt-BR", "Portuguese (Brazil)", "Português (Brasil)", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Editor de Fotos", ResourceIds.IconIds.ic_pt_br, 2024110500),
			new LanguageInfo("ro", "Romanian", "Rom\u00e2n\u0103", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_ro, 2024100900),
			new LanguageInfo("ru", "Russian", "Русский", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '\u00a0', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_ru, 2025010900),
			new LanguageInfo("sv", "Swedish", "Svenska", false, new NumberFormatInfo('%', "#,##0.##\u00a0%", ',', '\u00a0', '\u2212', "#,##0.##"), "Fotoredigerare", ResourceIds.IconIds.ic_sv, 2021091900),
			new LanguageInfo("tr", "Turkish", "Türkçe", false, new NumberFormatInfo('%', "%#,##0.##", ',', '.', '-', "#,##0.##"), "Fotoğraf Düzenleyici", ResourceIds.IconIds.ic_tr, 2024070800),
			new LanguageInfo("uk", "Ukrainian", "Українська", false, new NumberFormatInfo('%', "#,##0.##%", ',', '\u00a0', '-', "#,##0.##"), "Редактор Фото", ResourceIds.IconIds.ic_uk, 2024100900),
			new LanguageInfo("vi", "Vietnamese", "Tiếng Việt", false, new NumberFormatInfo('%', "#,##0.##%", ',', '.', '-', "#,##0.##"), "Photo Editor", ResourceIds.IconIds.ic_vi, 2022060700),
			new LanguageInfo("zh-CN", "Simplified Chinese", "简体中文", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "照片编辑器", ResourceIds.IconIds.ic_zh_cn, 2024100900),
			new LanguageInfo("zh-TW", "Traditional Chinese", "繁體中文", false, new NumberFormatInfo('%', "#,##0.##%", '.', ',', '-', "#,##0.##"), "相片編輯器", ResourceIds.IconIds.ic_zh_tw, 2024100900),
	};

	/**
	 * Returns the language with the given code,
	 * or null if the code is null or unknown.
	 */
	public static LanguageInfo findByCode(String languageCode) {
		// A null code skips the loop and falls through to return null instead of failing on
		// equals.
		if (languageCode != null)
			for (LanguageInfo element : LANGUAGES)
				if (element.code.equals(languageCode))
					return element;
		// Reached for null, for an unknown code, and for a code differing only in case.
		return null;
	}

	/**
	 * Returns the same English instance on each call, independent of any lookup.
	 */
	public static LanguageInfo getDefault() {
		return LANGUAGES[0];
	}

	/** Returns a shallow copy. */
	public static List getAllSortedByNativeName() {
		// The new list holds the same LanguageInfo objects as the array, so sorting it leaves the
		// order of LANGUAGES, and therefore getDefault, unchanged.
		List languages = new ArrayList(LANGUAGES.length);
		Collections.addAll(languages, LANGUAGES);
		// The cast to a raw Comparator lets the typed comparator sort the raw list.
		languages.sort((Comparator) new Comparator<LanguageInfo>() {
                public int compare(LanguageInfo x, LanguageInfo y) {
                    // String.compareTo orders by UTF-16 code units, not by any locale's rules, so
                    // capitalized Latin names come first and, e.g., "Deutsch" sorts before
                    // "Čeština" because 'D' is below 'Č', while Cyrillic, Arabic and CJK names
                    // follow after all Latin ones.
                    return x.nativeName.compareTo(y.nativeName);
                }
            });
		// A fresh list is built on every call, so a caller can reorder or remove items without
		// affecting later calls or the table.
		return languages;
	}
}
