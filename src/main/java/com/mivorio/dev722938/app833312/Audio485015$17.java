/*
 * Handles one item's track info lookup: it closes dialog 3, refills the owner's track info fields
 * from the item and the result, then shows dialog 2. A null result leaves artist, album and year
 * empty rather than null.
 */
package com.mivorio.dev722938.app833312;

final class Audio485015$17 implements InfoCallback {
	final Audio485015 owner;
	final AudioItem item;

	Audio485015$17(Audio485015 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
