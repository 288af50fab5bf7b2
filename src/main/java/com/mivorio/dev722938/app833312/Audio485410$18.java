/*
 * Runs when track info cannot be fetched. It still shows dialog 2 with only the item's title and
 * URL, and every other track field left blank.
 */
package com.mivorio.dev722938.app833312;

final class Audio485410$18 implements Runnable {
    final Audio485410 outer;
    final AudioItem item;

    Audio485410$18(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.dismissInfoProgress();
        // This call comes before showingTrackInfo is set, unlike in the info callback.
        this.outer.clearInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.url;
        this.outer.refreshTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
