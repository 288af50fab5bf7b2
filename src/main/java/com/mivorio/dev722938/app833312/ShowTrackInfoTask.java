package com.mivorio.dev722938.app833312;

/**
 * Fallback that shows only the item's title and description, clearing artist, album, genre and
 * comment.
 */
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
		audio.hideProgress();
		audio.refreshControls();
		audio.mediaInfoTitle = item.title;
		audio.mediaInfoArtist = "";
		audio.mediaInfoAlbum = "";
		audio.mediaInfoGenre = "";
		audio.mediaInfoComment = "";
		audio.mediaInfoDescription = item.description;
		audio.updateMediaInfo();
		audio.mediaInfoReady = true;
		audio.showDialog(2);
	}

}
