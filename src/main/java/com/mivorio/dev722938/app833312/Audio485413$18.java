/*
 * Shows dialog 2 with only the item's title and description and a blank artist, album and year.
 * Unlike the listener version, it registers the dismiss listener before filling the fields.
 */
package com.mivorio.dev722938.app833312;

final class Audio485413$18 implements Runnable {
	final Audio485413 audio;
	Audio485413$18(Audio485413 context, AudioItem i) {
		audio = context;
		item = i;
	}
	private final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.unregisterDialogDismiss();
		audio.registerDialogDismiss();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoContent();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
