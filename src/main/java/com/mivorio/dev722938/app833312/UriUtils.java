package com.mivorio.dev722938.app833312;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Classifies and formats the URIs that the web screens meet.
 */
public final class UriUtils {
	private UriUtils() {
	}

	/** App links, mivorio://ScreenClass/page, open another screen of the app. */
	public static boolean isExternal(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** Web pages, which the WebView loads itself. */
	public static boolean isInternal(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	/** The URI as a reader sees it, with escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A web address without its scheme and trailing slash. */
	public static String formatUrl(String url) {
		return url.replaceFirst("^https?://", "").replaceFirst("/$", "");
	}

	/** The tel: URI with the number's separators dropped. */
	public static Uri toTelUri(Uri uri) {
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}
}
