/*
 * Handles loaded track info for one item: removes dialog 3 and the pending info task, fills the
 * outer activity's track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio486307$17 implements InfoCallback {

	final Audio486307 outer;
	final AudioItem item;

	Audio486307$17(Audio486307 audio486307, AudioItem audioitem) {
		super();
		this.outer = audio486307;
		this.item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoTask();
		this.outer.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer
				.updateTrackInfoPlaylistItem();
		this.outer.showingTrackInfo = true;
		this.outer.clearSelectedItem();
		this.outer.showDialog(2);
	}
}
