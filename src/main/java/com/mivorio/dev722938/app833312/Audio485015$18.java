/*
 * Shows dialog 2 with only the item's title and description and blanks the other track info
 * fields. Unlike the lookup callback, it calls prepareTrackInfo before filling the fields.
 */
package com.mivorio.dev722938.app833312;

final class Audio485015$18 implements Runnable {
	final Audio485015 owner;
	final AudioItem item;

	Audio485015$18(Audio485015 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
