package com.mivorio.dev722938.app833312;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the current WebView: in other apps, or in another screen of this app.
 */
public final class ExternalLinks {
	private ExternalLinks() {
	}

	/**
	 * Opens an app link mivorio://ScreenClass/page: the screen of that class, at that page.
	 * False when the app has no such screen.
	 */
	public static boolean openUri(Activity activity, Uri uri) {
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		intent.putExtra("com.mivorio.dev722938.app833312.NAVIGATION_PAGE", uri.getPath());
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Views the URL in another app; throws ActivityNotFoundException when none can. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The intent that sends a message to an sms: or smsto: URI. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
