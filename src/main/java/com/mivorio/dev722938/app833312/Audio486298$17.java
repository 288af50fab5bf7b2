/*
 * Fills the activity's track-info fields from the item and from the info array returned by the
 * lookup. It then closes dialog 3 and the progress indicator, refreshes the fields and shows
 * dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio486298$17 implements TrackInfoListener {
	final Audio486298 audio;
	final AudioItem item;
	
	Audio486298$17(Audio486298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void trackInfoUpdated(String[] info) {
		audio.removeDialog(3);
		
		audio.dismissInfoProgress();
		audio.trackInfoTitle = item.title;
		
		// Only indices 1 to 3 are read, so a non-null array needs at least four elements.
		if (info != null) {
			audio.trackInfoArtist = info[1];
			audio.trackInfoAlbum = info[2];
			audio.trackInfoYear = info[3];
		} else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
			
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfo();
		
		audio.showingTrackInfo = true;

		audio.clearInfoRequest();
		audio.showDialog(2);
	}
}
