/*
 * Forwards a finished track-info download for one AudioItem to onTrackInfoResult; on error codes
 * -3 or -1 it stores the URL in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev722938.app833312;

final class Audio485413$16 implements Downloader.DownloadListener2 {
	final Audio485413 audio;
	Audio485413$16(Audio485413 context, AudioItem i) {
		audio = context;
		item = i;
	}
	private final AudioItem item;

	@Override
	public final void onDownloadResult(DownloadResult result) {
		audio.onTrackInfoResult(item, result);
	}

	@Override
	public final void onDownloadError(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
