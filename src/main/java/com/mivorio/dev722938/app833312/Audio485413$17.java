/*
 * When TrackInfo arrives, removes dialog 3 and fills the activity's trackInfo fields from the item
 * and the info, with blanks when info is null. It unregisters the dismiss listener first and
 * registers it again before showing dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485413$17 implements TrackInfoListener {
	final Audio485413 audio;
	Audio485413$17(Audio485413 context, AudioItem i) {
		audio = context;
		item = i;
	}
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.unregisterDialogDismiss();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoContent();
		audio.showingTrackInfo = true;
		audio.registerDialogDismiss();
		audio.showDialog(2);
	}
}
