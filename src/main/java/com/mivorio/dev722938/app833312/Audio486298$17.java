package com.mivorio.dev722938.app833312;

/**
 * When the info is ready, dialog 3 is removed, the track-info fields are filled from the item and
 * the info, and dialog 2 is shown.
 */
final class Audio486298$17 implements InfoCallback {
	final Audio486298 audio;
	final AudioItem item;
	
	Audio486298$17(Audio486298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReady(TrackInfo info) {
		audio.removeDialog(3);
		
		Audio486298.access$5300(audio);
		audio.trackInfoTitle = item.title;
		
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			// Null info clears artist, album and year so that values from an earlier track are not
			// shown.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
			
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio486298.access$5100(audio);
		
		audio.showingTrackInfo = true;

		Audio486298.access$5500(audio);
		audio.showDialog(2);
	}
}
