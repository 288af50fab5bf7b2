/*
 * Receives stream-info callbacks for one audio item and passes the Shoutcast details to its owning
 * Audio486291.
 */
package com.mivorio.dev722938.app833312;

final class Audio486291$16 implements StreamInfoTask.Callback {

	private final Audio486291 	audio;

	Audio486291$16(Audio486291 owner, AudioItem audioItem) {
		audio = owner;
		this.item = audioItem;
	}
	
	private final AudioItem item;

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		// Passes the stored item so the owner knows which entry the info belongs to.
		this.audio.handleShoutcastInfo(this.item, info);
	}

	@Override
	public final void onStateChanged(String htmlPage, int state) {
		// Keep the page returned for the error states -3 and -1.
		if ((state == -3) || (state == -1)) {
			this.audio.lastBadHtml = htmlPage;
		}
	}
}
