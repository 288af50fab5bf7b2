package com.mivorio.dev722938.app833312;

final class Audio485031TrackInfoCallback
implements InfoCallback {
	final Audio485031 owner;
	final AudioItem item;

	Audio485031TrackInfoCallback(Audio485031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.closeTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blanked so earlier
		// values do not linger.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is set before this call, and the call comes before showDialog.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.hideLoadingInfo();
		owner.showDialog(2);
	}
};
