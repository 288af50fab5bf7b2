/*
 * Fills the owner's track-info fields from a lookup result for one item, then shows dialog 2. When
 * the result is null, artist, album and year become empty strings instead.
 */
package com.mivorio.dev722938.app833312;

final class Audio486291$17 implements InfoCallback {

	private final Audio486291 	audio;

	Audio486291$17(Audio486291 owner, AudioItem audioItem) {
		audio = owner;
		this.item = audioItem;
	}
	
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the fields reset before any of them are refilled.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();

		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoShoucast();
		this.audio.showingTrackInfo = true;
		this.audio.updateTrackInfoPicture();
		// The dialog opens last, once every field and the picture are set.
		this.audio.showDialog(2);
	}
}
