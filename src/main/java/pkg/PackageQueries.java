package pkg;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
		return pm.resolveActivity(intent, flags);
	}
}
