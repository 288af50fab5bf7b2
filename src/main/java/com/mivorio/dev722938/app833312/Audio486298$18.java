package com.mivorio.dev722938.app833312;

/**
 * Shows dialog 2 with only the item's title and description. Unlike the info callback,
 * clearInfoRequest() runs here before the fields are set.
 */
final class Audio486298$18 implements Runnable {
	final Audio486298 audio;
	final AudioItem item;
	
	Audio486298$18(Audio486298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.dismissInfoProgress();
		audio.clearInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
