/*
 * Receives a track-info lookup result and shows it. It fills the owner's fields from the item and
 * the returned array, then shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485031TrackInfoCallback
implements TrackInfoListener {
	final Audio485031 owner;
	final AudioItem item;

	Audio485031TrackInfoCallback(Audio485031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void trackInfoUpdated(String[] trackInfo) {
		owner.removeDialog(3);
		owner.dismissInfoProgress();
		owner.trackInfoTitle = item.title;
		// A null array blanks artist, album and year. Otherwise indexes 1 to 3 are read, so the
		// array needs at least four entries; index 0 is unused.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo[1];
			owner.trackInfoAlbum = trackInfo[2];
			owner.trackInfoYear = trackInfo[3];
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearInfoRequest();
		owner.showDialog(2);
	}
};
