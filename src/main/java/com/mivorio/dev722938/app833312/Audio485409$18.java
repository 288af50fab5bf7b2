/*
 * Does the same field updates as the null-result path of Audio485409$17 but with no lookup result:
 * the title and description come from the item, every other track-info field is blanked, and
 * dialog 2 replaces dialog 3.
 */
package com.mivorio.dev722938.app833312;

final class Audio485409$18 implements Runnable {
	final AudioItem item;
	final Audio485409 outer;

	Audio485409$18(Audio485409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio485409.access$5300(this.outer);
		Audio485409.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio485409.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
