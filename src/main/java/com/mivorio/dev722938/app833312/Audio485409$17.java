/*
 * Fills Audio485409's track-info fields from a lookup result for one AudioItem, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485409$17 implements InfoCallback {
	final AudioItem item;
	final Audio485409 outer;

	Audio485409$17(Audio485409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio485409.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// A null result blanks the artist, album and year instead of keeping a previous track's
		// values, and the title and description always come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio485409.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio485409.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
