package com.mivorio.dev722938.app833312;

final class TrackInfoCallback implements InfoCallback {
	final Audio485925 audio;
	final AudioItem item;

	TrackInfoCallback(Audio485925 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.hideProgress();
		audio.mediaInfoTitle = item.title;
		// Null info blanks artist, album and genre so values from a previous item are not shown.
		if (info != null) {
			audio.mediaInfoArtist = info.artist;
			audio.mediaInfoAlbum = info.album;
			audio.mediaInfoGenre = info.genre;
		} else {
			audio.mediaInfoArtist = "";
			audio.mediaInfoAlbum = "";
			audio.mediaInfoGenre = "";
		}
		audio.mediaInfoComment = "";
		audio.mediaInfoDescription = item.description;
		audio.updateMediaInfo();
		// Marked ready only after updateMediaInfo, just before controls refresh and dialog 2
		// appears.
		audio.mediaInfoReady = true;
		audio.refreshControls();
		audio.showDialog(2);
	}

}
