/*
 * Shows the track-info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast text left empty.
 */
package com.mivorio.dev722938.app833312;

final class Audio486291$18 implements Runnable {

	private final Audio486291 	audio;

	Audio486291$18(Audio486291 owner, AudioItem item) {
		audio = owner;
		this.item = item;
	}

	private final AudioItem item;

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// The picture is refreshed before the text fields are filled here, unlike the lookup
		// callback.
		this.audio.updateTrackInfoPicture();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoShoucast();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
