/*
 * Handles the result of a remote track-info request for one item: a result goes to
 * Audio485010.showTrackInfo, and for failure codes -3 or -1 the returned HTML is stored in
 * lastBadHtml.
 */
package com.mivorio.dev722938.app833312;

final class Audio485010$16 implements RemoteTrackInfoTask.Callback {
	final Audio485010 this$0;
	final AudioItem val$item;

	Audio485010$16(Audio485010 audio485010, AudioItem audioitem) {
		this$0 = audio485010;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
			Audio485010.showTrackInfo(this$0, val$item, info);
	}

	@Override
	public final void onFailure(String html, int code) {
		if(code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
