/*
 * Shows track info built from the audio item alone. It clears the pending request, copies the
 * item's title and description, blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485031ShowInfoRunnable implements Runnable {
	final Audio485031 owner;
	final AudioItem item;

	Audio485031ShowInfoRunnable(Audio485031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissInfoProgress();
		owner.clearInfoRequest();
		owner.trackInfoTitle = item.title;
		// Blanking these overwrites any values left on the owner by an earlier item.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
