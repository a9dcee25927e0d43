// Stand-in for the check that the installed app is signed with the publisher's release key. That
// key is not known here, so no build is taken for the publisher's own: the check always answers
// false.
package app.media;

import android.content.Context;

public abstract class AppSignatureChecker {

	public static boolean hasExpectedSignature(Context context) {
		return false;
	}
}
