/*
 * Static helpers that read Android platform state: screen geometry and size classes, package and
 * label lookups, window brightness and keep-screen-on flags, and two report builders. buildReport
 * writes a multi-line plain-text diagnostics report, one "Label: value" line per topic, into a
 * single StringBuilder. The private helpers appendFilePermissions, appendVolumeInfo and
 * appendDuration each write a fragment into that same builder. Most probes catch their own
 * failures, log them through Log2 and print a placeholder, so one failing query does not abort the
 * report. buildBuildInfo returns a colored CharSequence of Build fields.
 */
package app.media;

import app.dialog.AppLinks;
import app.dialog.AppSettings;
import app.consent.ConsentPrefs;
import app.consent.UmpConsentManager;
import app.activity2.BaseActivity;
import app.activity2.ProcessInfo;
import ads.AdUtils;
import util.ResourceUtils;
import log.Log2;
import androidx.core.util.Pair;
import pkg.PackageQueries;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import services.GraphicConfig;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import lib.image.filter.jni.LNativeFilter;

/**
 * Every member is static and no field exists, so nothing carries over between calls.
 */
public abstract class DeviceInfo {

	/**
	 * Delegates to hasChromeOsFeature, so a failing feature query yields false here instead of an
	 * exception.
	 */
	public static boolean isRunningOnChromebook(Context context) {
		PackageManager pm = context.getPackageManager();
		return hasChromeOsFeature(pm);
	}
	
	/**
	 * Either of the two feature names is enough for true; an exception from the package manager is
	 * logged and treated as false, which keeps buildReport from failing on this check.
	 */
	private static boolean hasChromeOsFeature(PackageManager pm) {
		try {
			if(!pm.hasSystemFeature("org.chromium.arc")) {
				if(!pm.hasSystemFeature("org.chromium.arc.device_management")) {
					return false;
				}
			}
			
			return true;
		} catch(Exception tr) {
			Log2.logException(tr);
		}
		
		return false;
	}

	/**
	 * Converts the configuration's width in dp to pixels at the current density, with +0.5f
	 * rounding to nearest before the int cast truncates; e.g. 411dp at density 2.625 gives
	 * 1078.875 + 0.5, which becomes 1079. buildReport prints DisplayMetrics.widthPixels instead,
	 * so the two figures come from different sources.
	 */
	public static int getScreenWidthPx(Context context) {
		Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;
		return (int)(res.getConfiguration().screenWidthDp * density + 0.5f);
	}
	
	public static int getScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().screenWidthDp;
	}

	/**
	 * Same rounding as getScreenWidthPx, applied to height; e.g. 731dp at density 3.0 gives
	 * 2193.5, which becomes 2193.
	 */
	public static int getScreenHeightPx(Context context) {
		final Resources res = context.getResources();
		final float density = res.getDisplayMetrics().density;
		return (int)(res.getConfiguration().screenHeightDp * density + 0.5f);
	}
	
	public static int getScreenHeightDp(Context context) {
		return context.getResources().getConfiguration().screenHeightDp;
	}
	
	/**
	 * Maps the size class to 1..4, which buildReport prints as phone, tablet-5, tablet-7 and
	 * tablet-10. The >= tests rely on getScreenSizeClass returning one of the four ordered
	 * constants. Example: a large layout with a smallest width of 552dp returns 2, and the same
	 * layout at 600dp returns 3.
	 */
	public static int getDeviceClass(Context context) {
		final int screenSizeClass = getScreenSizeClass(context);
		
		final int smallestScreenWidthDp = getSmallestScreenWidthDp(context);

		if(screenSizeClass >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return 4;
		} else if(screenSizeClass >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return (smallestScreenWidthDp >= 600) ? 3 : 2;
		} else {
			return 1;
		}
	}

	/**
	 * The literals match the platform constants SMALL=1, LARGE=3 and XLARGE=4, so NORMAL, the only
	 * remaining result of getScreenSizeClass, falls to "normal".
	 */
	public static String getScreenSizeName(Context context) {
		int screenSizeClass = getScreenSizeClass(context);

		if(screenSizeClass == 4) {
			return "xlarge";
		} else if(screenSizeClass == 3) {
			return "large";
		} else if(screenSizeClass == 1) {
			return "small";
		} else {
			return "normal";
		}
	}
	
	public static int getScreenSizeClass(Context context) {
		// The masked value can also be "undefined" (0); the checks below fold it into SMALL and
		// fold anything above LARGE into XLARGE, so callers always get one of four comparable
		// constants.
		int screenSizeClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// size間の比較ができるようにはなっている
		if(screenSizeClass <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
			return Configuration.SCREENLAYOUT_SIZE_SMALL;
		}
		if(screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return Configuration.SCREENLAYOUT_SIZE_NORMAL;
		}
		if(screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			return Configuration.SCREENLAYOUT_SIZE_LARGE;
		} else {
			return Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
	}
	
	/**
	 * Takes the larger of the reported smallest width and the shorter side of the current
	 * configuration, then clamps the result to at least 320dp. Example: a smallest width of 0 with
	 * a 360x640 configuration gives 360; 300 with 300x500 gives 320.
	 */
	public static int getSmallestScreenWidthDp(Context context) {
		final Configuration c = context.getResources().getConfiguration();
		int w = c.smallestScreenWidthDp;
		final int w2 = Math.min(c.screenWidthDp, c.screenHeightDp);
		if(w < w2) {
			w = w2;
		}
		w = Math.max(w, 320); // 320dp未満なら補正
		
		return w;
	}

	/**
	 * Needs an Activity, not just a Context, because the window flags, insets and multi-window
	 * state come from its window. Line order in the output follows the order of the appends below.
	 * Each optional probe has its own try/catch, so a failure leaves that line short or shows N/A
	 * while the rest of the report continues.
	 */
	public static String buildReport(BaseActivity activity) {
		StringBuilder sb = new StringBuilder();

		// アプリ情報を取得
		final String packageName = activity.getPackageName();
		final PackageManager pm = activity.getPackageManager();
		// Stays null if the lookup throws or finds nothing; the version, install time and App Info
		// sections all check for that.
		PackageInfo pi = null;
		try {
			pi = PackageQueries.getPackageInfo(pm, packageName, 0);
		} catch(Exception tr) {
			Log2.logException(tr);
		}

		long versionCode = 0;
		String versionName = "";
		if(pi != null) {
			versionCode = PackageInfoCompat.getLongVersionCode(pi);
			versionName = pi.versionName;
		}

		// The built-in version literals are always printed, and the installed values follow in
		// parentheses only when either one differs. Example: installed "11.3" with code 2125020300
		// prints just "11.3:2125020300"; with pi null, "" and 0 differ, so " (:0)" is appended.
		sb.append("Version: ");
		sb.append("11.3");
		sb.append(':');
		sb.append(2125020300);
		if(!"11.3".equals(versionName) || 2125020300L != versionCode) {
			sb.append(" (");
			sb.append(versionName);
			sb.append(':');
			sb.append(versionCode);
			sb.append(')');
		}
		sb.append('\n');

		sb.append("App Store: ");
		sb.append(AppLinks.getStoreName(activity));
		sb.append('\n');

		sb.append("Package Name: ");
		sb.append(packageName);
		sb.append('\n');

		// On API 30+ installing and initiating packages are combined: both present and different
		// gives "installer,initiator", only the initiator gives the initiator, otherwise the
		// installer alone. Older APIs use the single installer query. Any exception is ignored,
		// leaving the value empty.
		String installer = null;
		try {
			if(Build.VERSION.SDK_INT >= 30) {
				final InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
				installer = info.getInstallingPackageName();
				final String initiator = info.getInitiatingPackageName();
				if(installer != null) {
					if(initiator != null && !installer.equals(initiator)) {
						installer = installer + "," + initiator;
					}
				} else {
					installer = initiator;
				}
			} else {
				installer = pm.getInstallerPackageName(packageName);
			}
		} catch(Exception tr) {
			// no op
		}

		sb.append("Installer: ");
		if(installer != null) {
			sb.append(installer);
		}
		sb.append('\n');

		sb.append("Install Time: ");
		if(pi != null) {
			// Prints the last-update date in UTC; if the app was updated after its first install,
			// the gap is appended through appendDuration, e.g. a gap of three days and two hours
			// prints " (3+02:00:00)".
			final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append(df.format(new Date(pi.lastUpdateTime)));
			if(pi.lastUpdateTime > pi.firstInstallTime) {
				sb.append(" (");
				appendDuration(sb, pi.lastUpdateTime - pi.firstInstallTime);
				sb.append(')');
			}
		}
		sb.append('\n');
		
		// OS,端末情報取得
		sb.append("Manufacturer: ");
		// Null Build fields print as empty text instead of "null".
		sb.append(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
		sb.append('\n');

		sb.append("Model: ");
		sb.append(Build.MODEL != null ? Build.MODEL : "");
		sb.append(" (");
		sb.append(Build.BRAND != null ? Build.BRAND : "");
		sb.append(' ');
		sb.append(Build.PRODUCT != null ? Build.PRODUCT : "");
		// The Chromebook marker sits inside the same parentheses as brand and product.
		if(hasChromeOsFeature(pm)) {
			sb.append(" Chromebook");
		}
		sb.append(')');
		sb.append('\n');

		// The SoC fields exist only from API 31.
		if(Build.VERSION.SDK_INT >= 31) {
			sb.append("SocManufacturer: ");
			sb.append(Build.SOC_MANUFACTURER);
			sb.append(" (");
			sb.append(Build.SOC_MODEL);
			sb.append(')');
			sb.append('\n');
		}

		sb.append("CPU ABI: ");
		String cpuAbi = null;
		// Catching Throwable also covers Errors thrown by the native call, and a null or failed
		// result prints "unknown".
		try {
			cpuAbi = LNativeFilter.getAbiName();
		} catch(Throwable tr) {
			Log2.logException(tr);
		}
		sb.append(cpuAbi != null ? cpuAbi : "unknown");
		sb.append(" (");
		int count = 0;
		// sorted by priority
		for(String name : Build.SUPPORTED_ABIS) {
			if(count > 0) {
				sb.append(' ');
			}
			count++;
			sb.append(name);
		}
		sb.append(')');
		sb.append('\n');

		final Resources res = activity.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		final Configuration conf = res.getConfiguration();

		sb.append("Screen Size: ");

		// Uses the raw size bits rather than getScreenSizeClass, so an undefined size prints
		// "unknown". Pixel size comes from DisplayMetrics and dp size from the configuration.
		switch(conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL: sb.append("small"); break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: sb.append("normal"); break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE: sb.append("large"); break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: sb.append("xlarge"); break;
		default: sb.append("unknown"); break;
		}
		sb.append(", ").append(metrics.widthPixels).append("x").append(metrics.heightPixels).append(" (");
		sb.append(conf.screenWidthDp).append("x").append(conf.screenHeightDp).append(")");
		sb.append(", ").append(conf.smallestScreenWidthDp).append("dp");
		sb.append(", ");
		switch(getDeviceClass(activity)) {
		// default shares the case 1 branch, so any unexpected class prints "phone".
		default:
		case 1: sb.append("phone"); break;
		case 2: sb.append("tablet-5"); break;
		case 3: sb.append("tablet-7"); break;
		case 4: sb.append("tablet-10"); break;
		}
		sb.append('\n');

		sb.append("Screen Density: ").append(metrics.densityDpi).append("dpi (").append(metrics.density).append(", ").append(metrics.scaledDensity).append(")");
		sb.append('\n');

		// Compact Y/N flags: HA from the window's hardware-acceleration flag, MW multi-window
		// mode, FS the font scale as a number, NM night mode, then HDR and WCG from the
		// configuration.
		sb.append("Screen Etc: ");
		sb.append("HA=");
		if((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
			sb.append('Y');
		} else {
			sb.append('N');
		}

		sb.append(",MW=");
		if(activity.isInMultiWindowMode()) {
			sb.append('Y');
		} else {
			sb.append('N');
		}

		sb.append(",FS=").append(conf.fontScale);

		// UI MODE
		sb.append(",NM=");
		if((conf.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			sb.append('Y');
		} else {
			sb.append('N');
		}

		sb.append(",HDR=");
		sb.append(conf.isScreenHdr() ? 'Y' : 'N');
		sb.append(",WCG=");
		sb.append(conf.isScreenWideColorGamut() ? 'Y' : 'N');
		sb.append('\n');

		// Prints left,top,right,bottom groups separated by '/': system bars, system gestures and
		// mandatory system gestures on API 29+ (the Type API on 30+), only the system window
		// insets before that. If the root insets are null or a call fails, the Throwable is logged
		// and the line keeps whatever was appended.
		sb.append("System Insets: ");
		try {
			final WindowInsets wi = activity.getWindow().getDecorView().getRootWindowInsets();

			if(Build.VERSION.SDK_INT >= 30) {
				final Insets in1 = wi.getInsets(WindowInsets.Type.systemBars());
				sb.append(in1.left).append(',').append(in1.top).append(',')
				.append(in1.right).append(',').append(in1.bottom);

				final Insets in2 = wi.getInsets(WindowInsets.Type.systemGestures());
				sb.append('/').append(in2.left).append(',').append(in2.top).append(',')
				.append(in2.right).append(',').append(in2.bottom);

				final Insets in3 = wi.getInsets(WindowInsets.Type.mandatorySystemGestures());
				sb.append('/').append(in3.left).append(',').append(in3.top).append(',')
				.append(in3.right).append(',').append(in3.bottom);
			} else if(Build.VERSION.SDK_INT >= 29) {
				final Insets in1 = wi.getSystemWindowInsets();
				sb.append(in1.left).append(',').append(in1.top).append(',')
				.append(in1.right).append(',').append(in1.bottom);

				final Insets in2 = wi.getSystemGestureInsets();
				sb.append('/').append(in2.left).append(',').append(in2.top).append(',')
				.append(in2.right).append(',').append(in2.bottom);

				final Insets in3 = wi.getMandatorySystemGestureInsets();
				sb.append('/').append(in3.left).append(',').append(in3.top).append(',')
				.append(in3.right).append(',').append(in3.bottom);
			} else {
				sb.append(wi.getSystemWindowInsetLeft()).append(',').append(wi.getSystemWindowInsetTop()).append(',')
				.append(wi.getSystemWindowInsetRight()).append(',').append(wi.getSystemWindowInsetBottom());
			}
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		
		sb.append('\n');

		// カレントメモリ情報取得
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		sb.append("Memory Class: ");
		sb.append(am.getMemoryClass()).append(" - ");
		sb.append(am.getLargeMemoryClass());
		if(am.isLowRamDevice()) {
			sb.append(" (Low RAM Device)");
		}
		sb.append('\n');

		// ヒープ情報取得
		final Runtime rt = Runtime.getRuntime();

		// All figures are MiB by integer division (e.g. 268435456 bytes / 1048576 = 256): Java
		// heap total/free/max, then native heap allocated/free/size, then the system's
		// available/total memory.
		sb.append("Memory Usage: ");
		sb.append(rt.totalMemory() / (1024 * 1024)).append('/')
		.append(rt.freeMemory() / (1024 * 1024)).append('/')
		.append(rt.maxMemory() / (1024 * 1024)).append(' ');
		sb.append(Debug.getNativeHeapAllocatedSize() / (1024 * 1024)).append('/')
		.append(Debug.getNativeHeapFreeSize() / (1024 * 1024)).append('/')
		.append(Debug.getNativeHeapSize() / (1024 * 1024));

		ActivityManager.MemoryInfo minfo = new ActivityManager.MemoryInfo();
		try {
			am.getMemoryInfo(minfo);
			sb.append(' ');
			sb.append(minfo.availMem / (1024 * 1024));
			sb.append('/');
			sb.append(minfo.totalMem / (1024 * 1024));
			if(minfo.lowMemory) {
				sb.append(" (lowMemory)");
			}
		} catch (Throwable tr) {
			Log2.logException(tr);
		}

		sb.append('\n');

		sb.append("Memory Page Size: ");
		try {
			sb.append(Os.sysconf(OsConstants._SC_PAGE_SIZE));
		} catch (Throwable tr) {
			Log2.logException(tr);
			sb.append("N/A");
		}

		sb.append('\n');

		sb.append("Uptime: ");
		// First the time since this process started, then the time since boot, both formatted by
		// appendDuration.
		appendDuration(sb, SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime());
		sb.append(" / ");
		appendDuration(sb, SystemClock.elapsedRealtime());
		sb.append('\n');

		sb.append("API Level: ").append(Build.VERSION.SDK_INT).append(" (").append(Build.VERSION.RELEASE).append(' ').append(Build.VERSION.CODENAME).append(")").append('\n');

		sb.append("Locale: ").append(ResourceUtils.getLocaleName(activity)).append(" (").append(ResourceUtils.getConfigLocales(activity.getResources().getConfiguration())).append(')').append('\n');

		sb.append("Time Zone: ");
		try {
			sb.append(TimeZone.getDefault().getID());
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		sb.append('\n');

		// Uses the default time zone with a numeric offset, e.g. "2024-01-02 03:04:05+0900" in
		// form.
		sb.append("System Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date())).append('\n');
		
		sb.append("Process Info: ").append(ProcessInfo.getInstance().describe()).append('\n');

		// アプリの状態を記録
		sb.append("App Info: ");
		if(pi != null) {
			sb.append("SYS=");
			try {
				sb.append(((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) ? 'Y' : 'N');
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
			sb.append(",ES=");
			try {
				sb.append(((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) ? 'Y' : 'N');
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
			
			sb.append(",ENL=");
			try {
				sb.append(((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) ? 'Y' : 'N');
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
		}
		
		// ASB is the numeric standby bucket and is left empty if the service is missing; BR is the
		// background-restricted state.
		if(Build.VERSION.SDK_INT >= 28) {
			sb.append(",ASB=");
			final UsageStatsManager usageStats = (UsageStatsManager)activity.getSystemService(Context.USAGE_STATS_SERVICE);
			if(usageStats != null) {
				sb.append(usageStats.getAppStandbyBucket());
			}
			
			sb.append(",BR=");
			try {
				sb.append(((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted() ? 'Y' : 'N');
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
		}

		if(Build.VERSION.SDK_INT >= 30) {
			sb.append(",ARW=");
			try {
				sb.append(pm.isAutoRevokeWhitelisted() ? 'Y' : 'N');
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
		}

		sb.append(",AFA=");
		try {
			// Reads the global developer setting with 0 as its fallback; the catch prints the same
			// 0 so the field is never empty.
			sb.append(Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0));
		} catch (Throwable tr) {
			sb.append(0); // 規定値
			Log2.logException(tr);
		}
		
		sb.append('\n');

		// Writes the external files directory and its parent through appendFilePermissions,
		// comma-separated; a null directory prints ERR-PATH-NULL.
		sb.append("App Path Info: ");
		try {
			File dirFile = activity.getExternalFilesDir(null);
			if(dirFile != null) {
				appendFilePermissions(sb, dirFile);
				
				File dirParent = dirFile.getParentFile();
				if(dirParent != null) {
					sb.append(',');
					appendFilePermissions(sb, dirParent);
				}
			} else {
				sb.append("ERR-PATH-NULL");
			}
		} catch (Exception tr) {
			Log2.logException(tr);
			sb.append("ERR-PATH-FAIL");
		}

		sb.append('\n');

		sb.append("Consent: ");
		
		final boolean consentApp = UmpConsentManager.isGdprApplied(activity);
		
		sb.append("GDPR=");
		sb.append(consentApp ? '1' : '0');
		
		sb.append(",DATE=");
		// DATE is filled only when GDPR applies, so it is empty otherwise.
		if(consentApp) {
			sb.append(UmpConsentManager.getConsentDate(activity));
		}
		
		sb.append(",AD=");
		// Status 0, 1 and 2 print as PA, NPA and LA; any other value prints X.
		int cstage = UmpConsentManager.getConsentStatus(activity);
		if(cstage == 0) {
			sb.append("PA");
		} else if(cstage == 1) {
			sb.append("NPA");
		} else if(cstage == 2) {
			sb.append("LA");
		} else {
			sb.append('X');
		}
		
		final ConsentPrefs cp2 = ConsentPrefs.getInstance(activity);
		
		sb.append(",OPTOUT=");
		sb.append(cp2.optOut != null ? cp2.optOut : "");
		
		sb.append('\n');
		
		
		
		sb.append("Etc: ");
		
		sb.append("AD=");
		sb.append(AdUtils.isAdsEnabled(activity) ? 'Y' : 'N');
		
		sb.append(",SSB=");
		sb.append(AppSettings.isShowStatusBar(activity) ? 'Y' : 'N');
		
		sb.append(",DIR=");
		sb.append(ResourceUtils.getDirInfo(activity));

		// SAF and the folder picker are reported only below API 29.
		if(Build.VERSION.SDK_INT < 29) {
			sb.append(",SAF=");
			sb.append(AppSettings.isSafEnabled() ? 'Y' : 'N');
			sb.append(",FP=");
			sb.append(AppSettings.getFolderPicker());
		}
		
		sb.append(",BM=");
		// One letter per keyword the mode string contains, so several can appear: "box,grid"
		// prints "BG"; a null mode leaves the field empty.
		final String bm = AppSettings.getBackgroundMode();
		if(bm != null) {
			if(bm.contains("box")) {
				sb.append('B');
			}
			if(bm.contains("checkerboard")) {
				sb.append('C');
			}
			if(bm.contains("grid")) {
				sb.append('G');
			}
		}
		
		sb.append(",ZBI=");
		sb.append(AppSettings.getForceBitmapInterpolation());
		
		// The setting packs three digits into one int, split into hundreds, tens and units: 420
		// prints "4:2:0" and 444 prints "4:4:4".
		final int jcs = AppSettings.getJpegSubsampling();
		sb.append(",JCS=");
		sb.append(jcs / 100).append(':').append((jcs / 10) % 10).append(':').append(jcs % 10);
		
		sb.append(",MRR=");
		sb.append(AppSettings.getMaxResolutionRatio());
		
		sb.append(",THM=");
		sb.append(ResourceUtils.getThemeInfo(activity));

		sb.append('\n');
		

		sb.append("WebView: ");
		// The current WebView package can only be queried from API 26, so older devices print N/A.
		final PackageInfo webView = Build.VERSION.SDK_INT >= 26 ? WebView.getCurrentWebViewPackage() : null;
		if(webView != null) {
			sb.append(webView.versionName);
			sb.append(" (");
			sb.append(webView.packageName);
			sb.append(')');
		} else {
			sb.append("N/A");
		}
		sb.append('\n');
		
		
		String playVersion = null;
		sb.append("Google Play: ");
		try {
			// A missing package lands in the catch whether the lookup throws or returns null (the
			// field access then fails), printing N/A.
			playVersion = PackageQueries.getPackageInfo(pm, "com.android.vending", 0).versionName;
			sb.append(playVersion);
		} catch (Throwable tr) {
			sb.append("N/A");
			Log2.logException(tr);
		}
		sb.append('\n');
		
		String gmsVersion = null;
		sb.append("GMS: ");
		try {
			gmsVersion = PackageQueries.getPackageInfo(pm, "com.google.android.gms", 0).versionName;
			sb.append(gmsVersion);
		} catch (Throwable tr) {
			sb.append("N/A");
			Log2.logException(tr);
		}
		sb.append('\n');
		
		sb.append("Mobile Ads: ");
		// Any Throwable from this call prints N/A.
		try {
			sb.append(MobileAds.a());
		} catch (Throwable tr) {
			sb.append("N/A");
			Log2.logException(tr);
		}
		sb.append('\n');
		
		
		sb.append("Remote Config: T=");
		// Prints the age of the last remote config fetch; a non-positive time means none is
		// recorded and prints N/A. Example: a fetch 90061000 ms ago prints "1+01:01:01".
		final long remoteConfigTime = GraphicConfig.getLastFetchTime();
		if(remoteConfigTime > 0) {
			appendDuration(sb, System.currentTimeMillis() - remoteConfigTime);
		} else {
			sb.append("N/A");
		}
		sb.append('\n');

		sb.append("Storage Permissions: ");
		// Letters for granted permissions: I, V and A for the media permissions on API 33+, R for
		// read storage before that, W for write storage only below 30, and L for media location
		// from 29. Example: API 29 with all granted prints "RWL".
		if(Build.VERSION.SDK_INT >= 33) {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
				sb.append('I');
			}
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
				sb.append('V');
			}
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				sb.append('A');
			}
		} else {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				sb.append('R');
			}
		}
		if(Build.VERSION.SDK_INT < 30) {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				sb.append('W');
			}
		}
		if(Build.VERSION.SDK_INT >= 29) {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				sb.append('L');
			}
		}
		sb.append('\n');
		
		final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		sb.append("Primary Storage: ");
		sb.append(basePath);
		sb.append(" (");
		sb.append(Environment.getExternalStorageState());
		if(Environment.isExternalStorageEmulated()) {
			sb.append(" emulated");
		}
		if(Environment.isExternalStorageRemovable()) {
			sb.append(" removable");
		}
		// Writability is tested only below API 30.
		if(Build.VERSION.SDK_INT < 30 && new File(basePath).canWrite()) {
			sb.append(" writable");
		}
		sb.append(')');
		sb.append('\n');
		
		sb.append("Storage Volumes: ");
		final StorageManager sman = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
		if(sman != null) {
			try {
				// count is reused from the ABI loop, so it is reset before it places separators
				// between volumes. A null StorageManager leaves the line empty; an enumeration
				// failure appends "error" after any volumes already written.
				count = 0;
				for(StorageVolume vol : sman.getStorageVolumes()) {
					if(count > 0) {
						sb.append(' ');
					}
					count++;
					
					appendVolumeInfo(sb, vol);
				}
			} catch (Throwable tr) {
				Log2.logException(tr);
				sb.append("error");
			}
		}
		sb.append('\n');
		
		return sb.toString();
	}

	/**
	 * Writes two views of a directory separated by ':'. First come java.io.File checks, uppercase
	 * when allowed and lowercase when not, "---" when missing or ERR-NOT-DIR for a file. Then come
	 * the owner bits from Os.stat and the owning uid, e.g. "RWX:RWX:10123". If stat throws, the
	 * catch appends ERR-STAT- with the errno value, or ETC for other exceptions, after the File
	 * part.
	 */
	private static void appendFilePermissions(StringBuilder sb, File path) {
		try {
			if(path.exists()) {
				if(path.isDirectory()) {
					sb.append(path.canRead() ? 'R' : 'r');
					sb.append(path.canWrite() ? 'W' : 'w');
					sb.append(path.canExecute() ? 'X' : 'x');
				} else {
					sb.append("ERR-NOT-DIR");
				}
			} else {
				sb.append("---");
			}

			sb.append(':');

			StructStat stat = Os.stat(path.getAbsolutePath());
			if(stat != null) {
				if((stat.st_mode & OsConstants.S_IFDIR) != 0) {
					sb.append((stat.st_mode & OsConstants.S_IRUSR) != 0 ? 'R' : 'r');
					sb.append((stat.st_mode & OsConstants.S_IWUSR) != 0 ? 'W' : 'w');
					sb.append((stat.st_mode & OsConstants.S_IXUSR) != 0 ? 'X' : 'x');
				} else {
					sb.append("ERR-NOT-DIR");
				}
				
				sb.append(':');
				sb.append(stat.st_uid);
			} else {
				sb.append("---:");
			}
		} catch (Exception tr) {
			Log2.logException(tr);
			sb.append("ERR-STAT-");
			if(tr instanceof ErrnoException) {
				int err = ((ErrnoException)tr).errno;
				sb.append(err);
			} else {
				sb.append("ETC");
			}
		}
	}
	
	/**
	 * Below API 30 the volume path comes from the non-public getPathFile via reflection, and any
	 * failure leaves it N/A; from 30 getDirectory is used. Then "primary" or the volume UUID, its
	 * state, and the emulated and removable markers follow. Writable is tested only for the
	 * primary volume below 30.
	 */
	private static void appendVolumeInfo(StringBuilder sb, StorageVolume vol) {
		File volPathFile = null;
		if(Build.VERSION.SDK_INT < 30) {
			try {
				final Method methodGetPathFile = StorageVolume.class.getDeclaredMethod("getPathFile");
				methodGetPathFile.setAccessible(true);
				final Object ret = methodGetPathFile.invoke(vol);
				if(ret instanceof File) {
					volPathFile = (File)ret;
				}
			} catch (Throwable tr) {
				Log2.logException(tr);
			}
		} else {
			volPathFile = vol.getDirectory();
		}
		sb.append(volPathFile != null ? volPathFile.getAbsoluteFile() : "N/A");
		sb.append(" (");
		final boolean primary1 = vol.isPrimary();
		if(primary1) {
			sb.append("primary");
		} else {
			sb.append(vol.getUuid());
		}
		sb.append(' ');
		sb.append(vol.getState());
		if(vol.isEmulated()) {
			sb.append(" emulated");
		}
		if(vol.isRemovable()) {
			sb.append(" removable");
		}
		if(primary1 && volPathFile != null && Build.VERSION.SDK_INT < 30 && volPathFile.canWrite()) {
			sb.append(" writable");
		}
		sb.append(')');
	}
	
	/**
	 * Formats milliseconds as [days+]HH:MM:SS with a leading '-' for negative input, dropping the
	 * sub-second part. Example: 90061500 ms gives 90061 s, so 1501 min with 1 s left, 25 h with 1
	 * min left, and 1 day with 1 h left, which prints "1+01:01:01".
	 */
	private static void appendDuration(StringBuilder sb, long msec) {
		if(msec < 0) {
			sb.append('-');
			msec = -msec;
		}
		
		long sec = msec / 1000L;
		long min = sec / 60L;
		sec -= min * 60L;
		long hour = min / 60L;
		min -= hour * 60L;
		long day = hour / 24L;
		hour -= day * 24L;
		
		if(day > 0) {
			sb.append(day).append('+');
		}
		sb.append(String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec));
	}

	/**
	 * Returns the application's display label, or null when the package lookup fails or yields
	 * nothing; failures are logged.
	 */
	public static String getAppLabel(Context ctx, String pkg) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageItemInfo pii = PackageQueries.getApplicationInfo(pm, pkg, 0);
			if(pii != null) {
				return pii.loadLabel(pm).toString();
			}
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		
		return null;
	}

	/**
	 * Labels the activity that would handle the intent under MATCH_DEFAULT_ONLY; returns null when
	 * nothing resolves or the query fails.
	 */
	public static String getAppLabelForIntent(Context ctx, Intent intent) {
		try {
			PackageManager pm = ctx.getPackageManager();
			ResolveInfo ri = PackageQueries.resolveActivity(pm, intent, PackageManager.MATCH_DEFAULT_ONLY);
			if(ri != null) {
				return ri.loadLabel(pm).toString();
			}
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		
		return null;
	}

	/**
	 * A not-found package returns false without logging; other failures are logged and also give
	 * false, as does a null result.
	 */
	public static boolean isPackageInstalled(Context ctx, String pkg) {
		try {
			PackageManager pm = ctx.getPackageManager();
			if(PackageQueries.getPackageInfo(pm, pkg, 0) != null) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException ne) {
			// no op
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		return false;
	}

	public static boolean isPlayStoreInstalled(Context ctx) {
		return isPackageInstalled(ctx, "com.android.vending");
	}

	/**
	 * A negative percent sets -1, which hands brightness back to the system setting. Otherwise
	 * percent/100 is capped at 1.0: 50 gives 0.5 and 150 gives 1.0. Writing the attributes back is
	 * what applies the change.
	 */
	public static void setScreenBrightness(Activity activity, int percent) {
		try {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			if(percent < 0) {
				lp.screenBrightness = -1;
			} else {
				lp.screenBrightness = Math.min(percent / 100.0f, 1.0f);
			}
			activity.getWindow().setAttributes(lp);
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
	}
	
	public static void setKeepScreenOn(Activity activity, boolean enabled) {
		if(enabled) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Reads a string from this application's own manifest metadata; returns null when there is no
	 * metadata bundle, the key is absent or the lookup fails, including a null info object failing
	 * inside the try.
	 */
	public static String getMetaDataString(Context ctx, String key) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageItemInfo pii = PackageQueries.getApplicationInfo(pm, ctx.getPackageName(), PackageManager.GET_META_DATA);
			if(pii.metaData != null) {
				return pii.metaData.getString(key);
			}
		} catch (Throwable tr) {
			Log2.logException(tr);
		}
		
		return null;
	}

	/**
	 * Collects name/value pairs and renders each as "NAME: value" with the value colored; a pair
	 * with a null name renders as an empty line. Fields added only on newer API levels are simply
	 * absent on older devices.
	 */
	public static CharSequence buildBuildInfo(Context ctx) {
		final ArrayList<Pair> ary = new ArrayList<>();
		
		ary.add(Pair.create("BASE_OS", Build.VERSION.BASE_OS));
		ary.add(Pair.create("CODENAME", Build.VERSION.CODENAME));
		ary.add(Pair.create("INCREMENTAL", Build.VERSION.INCREMENTAL));
		if(Build.VERSION.SDK_INT >= 31) {
			ary.add(Pair.create("MEDIA_PERFORMANCE_CLASS", String.valueOf(Build.VERSION.MEDIA_PERFORMANCE_CLASS)));
		}
		ary.add(Pair.create("PREVIEW_SDK_INT", String.valueOf(Build.VERSION.PREVIEW_SDK_INT)));
		ary.add(Pair.create("RELEASE", Build.VERSION.RELEASE));
		if(Build.VERSION.SDK_INT >= 30) {
			ary.add(Pair.create("RELEASE_OR_CODENAME", Build.VERSION.RELEASE_OR_CODENAME));
		}
		if(Build.VERSION.SDK_INT >= 33) {
			ary.add(Pair.create("RELEASE_OR_PREVIEW_DISPLAY", Build.VERSION.RELEASE_OR_PREVIEW_DISPLAY));
		}
		ary.add(Pair.create("SDK_INT", String.valueOf(Build.VERSION.SDK_INT)));
		ary.add(Pair.create("SECURITY_PATCH", Build.VERSION.SECURITY_PATCH));
		
		// blank line between the version block and the device block
		ary.add(Pair.create(null, null));
		
		ary.add(Pair.create("BOARD", Build.BOARD));
		ary.add(Pair.create("BOOTLOADER", Build.BOOTLOADER));
		ary.add(Pair.create("BRAND", Build.BRAND));
		ary.add(Pair.create("DEVICE", Build.DEVICE));
		ary.add(Pair.create("DISPLAY", Build.DISPLAY));
		ary.add(Pair.create("FINGERPRINT", Build.FINGERPRINT));
		ary.add(Pair.create("HARDWARE", Build.HARDWARE));
		ary.add(Pair.create("HOST", Build.HOST));
		ary.add(Pair.create("ID", Build.ID));
		ary.add(Pair.create("MANUFACTURER", Build.MANUFACTURER));
		ary.add(Pair.create("MODEL", Build.MODEL));
		if(Build.VERSION.SDK_INT >= 31) {
			ary.add(Pair.create("ODM_SKU", Build.ODM_SKU));
		}
		ary.add(Pair.create("PRODUCT", Build.PRODUCT));
		if(Build.VERSION.SDK_INT >= 31) {
			ary.add(Pair.create("SKU", Build.SKU));
			ary.add(Pair.create("SOC_MANUFACTURER", Build.SOC_MANUFACTURER));
			ary.add(Pair.create("SOC_MODEL", Build.SOC_MODEL));
		}
		ary.add(Pair.create("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS)));
		ary.add(Pair.create("SUPPORTED_64_BIT_ABIS", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS)));
		ary.add(Pair.create("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS)));
		ary.add(Pair.create("TAGS", Build.TAGS));
		ary.add(Pair.create("TIME", String.valueOf(Build.TIME)));
		ary.add(Pair.create("TYPE", Build.TYPE));
		ary.add(Pair.create("USER", Build.USER));
		
		// Keeps the RGB of the theme's primary text color and replaces its alpha with 0x9a (about
		// 60% opacity): 0xff212121 becomes 0x9a212121.
		final int color = (ResourceUtils.getAttrColor(ctx, android.R.attr.textColorPrimary) & 0xffffff) | 0x9a000000;
		
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		for(Pair ki : ary) {
			if(ki.first != null) {
				sb.append((CharSequence)ki.first);
				sb.append(": ");
				// SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to the newline appended
				// after the value.
				sb.append((CharSequence)ki.second, new ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			sb.append('\n');
		}
		
		return sb;
	}
}
