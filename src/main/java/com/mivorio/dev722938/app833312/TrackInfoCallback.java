package com.mivorio.dev722938.app833312;

/**
 * Fills the activity's info fields for this item and shows dialog 2 after removing dialog 3.
 * Audio485925 and Audio486322 both use it: the genre and the year are filled when the tags have
 * them.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio484995 audio;
	final AudioItem item;

	TrackInfoCallback(Audio484995 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void trackInfoUpdated(String[] info) {
		audio.removeDialog(3);
		audio.dismissInfoProgress();
		audio.trackInfoTitle = item.title;
		// Null info blanks artist, album, year and genre so values from a previous item are not
		// shown.
		if (info != null) {
			audio.trackInfoArtist = info[1];
			audio.trackInfoAlbum = info[2];
			audio.trackInfoYear = info[3];
			audio.trackInfoGenre = info[4];
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		// Marked ready only after refreshTrackInfo, just before the request is cleared and dialog
		// 2 appears.
		audio.showingTrackInfo = true;
		audio.clearInfoRequest();
		audio.showDialog(2);
	}
}
