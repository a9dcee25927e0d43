/*
 * Each method branches on the running API level and calls the matching PackageManager overload, so
 * callers pass plain int flags on every level. getSignatures builds on getPackageInfo with a flag
 * its API level understands. The NameNotFoundException for an unknown package passes through to
 * the caller.
 */
package pkg;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

/**
 * PackageManager look-ups that take int flags on every API level: from API 33 the flags are
 * passed in the typed wrappers that the int forms are deprecated for.
 */
public abstract class PackageQueries {

	public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		if (Build.VERSION.SDK_INT >= 33) {
			return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
		}
		return pm.getPackageInfo(packageName, flags);
	}

	public static ApplicationInfo getApplicationInfo(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		if (Build.VERSION.SDK_INT >= 33) {
			return pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags));
		}
		return pm.getApplicationInfo(packageName, flags);
	}

	public static ResolveInfo resolveActivity(PackageManager pm, Intent intent, int flags) {
		if (Build.VERSION.SDK_INT >= 33) {
			return pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(flags));
		}
		// No exception is declared here: whatever the platform returns is handed back, including
		// null when no activity matches the intent.
		return pm.resolveActivity(intent, flags);
	}

	/**
	 * The package's signing certificates: from API 28 those of its signing info (the current
	 * signers, or the rotation history with one signer), below that the signatures. Null when the
	 * package holds none.
	 */
	public static Signature[] getSignatures(PackageManager pm, String packageName)
			throws PackageManager.NameNotFoundException {
		if (Build.VERSION.SDK_INT >= 28) {
			// From API 28 this flag fills signingInfo rather than the older signatures field, so
			// the two branches ask for different flags.
			SigningInfo info = getPackageInfo(pm, packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
			if (info == null) {
				return null;
			}
			// With several signers there is no rotation history, so the current signers are
			// returned instead.
			return info.hasMultipleSigners() ? info.getApkContentsSigners() : info.getSigningCertificateHistory();
		}
		// Below API 28 only the legacy flag exists, and the signatures field is returned as the
		// platform filled it.
		return getPackageInfo(pm, packageName, PackageManager.GET_SIGNATURES).signatures;
	}
}
