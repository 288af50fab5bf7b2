/*
 * Runnable that removes dialog 3, clears the info request and fills the activity's info fields
 * from the item's title and description only. It blanks the other fields, then shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class ShowTrackInfoTask implements Runnable {
	final Audio485925 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio485925 parent, AudioItem item) {
		this.audio = parent;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		audio.dismissInfoProgress();
		audio.clearInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
