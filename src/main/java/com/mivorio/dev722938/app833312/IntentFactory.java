package com.mivorio.dev722938.app833312;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Prepares the URIs that the web screens hand to other apps.
 */
public final class IntentFactory {
	private IntentFactory() {
	}

	/**
	 * The URI to launch, its scheme normalized. The code tags the kind of link for the launch
	 * (5432 dial, sms and market, 5418 mail and maps, 5383 video); the URI is the same for all.
	 */
	public static Uri prepareUri(Uri uri, int code) {
		return uri.normalizeScheme();
	}

	/** The data URI an intent: link stands for; other URIs stay as they are. */
	public static Uri resolveUri(Uri uri) throws URISyntaxException {
		if ("intent".equals(uri.getScheme())) {
			return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		}
		return uri;
	}
}
