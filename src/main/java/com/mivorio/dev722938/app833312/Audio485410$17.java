/*
 * Handles a successful track-info lookup. It closes dialog 3 and the progress indicator and copies
 * the item's title and URL and selected fields of the result into the outer activity. Then it
 * refreshes the view and shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485410$17 implements TrackInfoListener {
    final Audio485410 outer;
    final AudioItem item;

    Audio485410$17(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void trackInfoUpdated(String[] info) {
        this.outer.removeDialog(3);
        this.outer.dismissInfoProgress();
        this.outer.trackInfoTitle = this.item.title;
        // A non-null array needs at least five entries; indexes 1, 2 and 4 supply artist, album
        // and genre. A null result leaves all three blank.
        if (info != null) {
            this.outer.trackInfoArtist = info[1];
            this.outer.trackInfoAlbum = info[2];
            this.outer.trackInfoGenre = info[4];
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.url;
        this.outer.refreshTrackInfo();
        // showingTrackInfo is set only after every track field has been filled.
        this.outer.showingTrackInfo = true;
        this.outer.clearInfoRequest();
        this.outer.showDialog(2);
    }
}
