/*
 * Shows the track-info dialog for one item with only its title and description, after removing
 * dialog 3 and the pending info task and clearing the selection.
 */
package com.mivorio.dev722938.app833312;

final class Audio486307$18 implements Runnable {

	final Audio486307 outer;
	final AudioItem item;

	Audio486307$18(Audio486307 audio486307, AudioItem audioitem) {
		super();
		this.outer = audio486307;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoTask();
		this.outer.clearSelectedItem();
		this.outer.trackInfoTitle = this.item.title;
		// Artist, album, year and Shoutcast fields are blanked so values from an earlier track do
		// not appear.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer
				.updateTrackInfoPlaylistItem();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
