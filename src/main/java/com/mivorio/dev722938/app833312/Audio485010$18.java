/*
 * Shows dialog 2 with only the item's title and description and every other field emptied. Here
 * refreshTrackInfoState runs right after the reset, before the fields and showingTrackInfo are
 * set.
 */
package com.mivorio.dev722938.app833312;

final class Audio485010$18 implements Runnable {
	final Audio485010 this$0;
	final AudioItem val$item;

	Audio485010$18(Audio485010 audio485010, AudioItem audioitem) {
		this$0 = audio485010;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio485010.resetTrackInfo(this$0);
		Audio485010.refreshTrackInfoState(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio485010.updateTrackInfoViews(this$0);
		
		this$0.showingTrackInfo = true;	
		this$0.showDialog(2);
	}
}
