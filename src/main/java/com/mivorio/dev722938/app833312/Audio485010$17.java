/*
 * Fills the activity's track-info fields once local info for one item arrives. Dialog 3 is removed
 * first. Title and description come from the item; artist, album and year come from trackInfo, or
 * are empty when it is null; shoutcast is always cleared. Views are then updated, showingTrackInfo
 * is set before the state refresh, and dialog 2 is shown.
 */
package com.mivorio.dev722938.app833312;

final class Audio485010$17 implements AudioLibraryTask.InfoCallback {
	final Audio485010 this$0;
	final AudioItem val$item;

	Audio485010$17(Audio485010 audio485010, AudioItem audioitem) {
		this$0 = audio485010;
		val$item = audioitem;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio485010.resetTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio485010.updateTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;	

		Audio485010.refreshTrackInfoState(this$0);
		
		this$0.showDialog(2);
	}
}
