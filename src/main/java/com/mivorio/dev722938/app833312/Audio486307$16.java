/*
 * Receives the result of a stream-info request for one item: track info is handed to
 * Audio486307.showTrackInfo, and failures with code -3 or -1 record the URL in lastTrackInfoUrl.
 */
package com.mivorio.dev722938.app833312;

final class Audio486307$16 implements StreamInfoTask.Callback {

	final Audio486307 outer;
	final AudioItem item;

	Audio486307$16(Audio486307 audio486307, AudioItem audioitem) {
		super();
		this.outer = audio486307;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo info) {
		Audio486307.showTrackInfo(this.outer, this.item, info);
	}

	@Override
	public final void onLoadFailed(String url, int error) {
		switch (error) {
		case -3:
		case -1:
			this.outer.lastTrackInfoUrl = url;
			break;
		}
	}
}
