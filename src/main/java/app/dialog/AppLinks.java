/*
 * Static helpers that build link and label data: a readme URL filled from fixed owner and
 * repository constants, a view intent for that URL bound to one package, a version label, and a
 * label and store name chosen by the signature check's result.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.media.AppSignatureChecker;
import util.ResourceUtils;

public abstract class AppLinks
{
	private static final String DEVELOPER = "example-user";
	private static final String REPOSITORY = "example-app";
	private static final String README = "https://github.com/%s/%s?tab=readme-ov-file";
	private static final String GIT_HUB = "Github";
	private static final String STORE = "google";
	private static final String STORE_KEY = "etc";
	private static final boolean ENABLE = true;

	public static boolean isFeatureEnabled()
	{
		return ENABLE;
	}

	public static String getRepoUrl(boolean dashSubstituted)
	{
		return String.format(README, DEVELOPER, REPOSITORY);
	}

	public static String getAppLabel(Context context)
	{
		boolean googleBuild = AppSignatureChecker.hasExpectedSignature(context);
		String label = googleBuild ? GIT_HUB : GIT_HUB;
		// An asterisk marks the label whenever the signature check fails.
		if (!googleBuild) label += "*";
		return label;
	}

	public static Intent createStoreIntent()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRepoUrl(false)));
		// With a package set, only that app may handle the intent and no chooser is offered.
		intent.setPackage("com.android.vending");
		return intent;
	}

	public static String formatVersionLabel(String tag)
	{
		return "[" + ResourceUtils.getAppName() + " - " + tag + "] v11.3";
	}

	public static String getStoreName(Context context)
	{
		return AppSignatureChecker.hasExpectedSignature(context) ? STORE : STORE_KEY;
	}

}
