/*
 * Fills the outer object's track-info fields from the AudioItem and the returned display data,
 * refreshes them, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485928$17 implements TrackInfoListener {
    Audio485928$17(Audio485928 edtdownload, AudioItem dItem) {
        outer = edtdownload;
        item = dItem;
    }

    public final void trackInfoUpdated(String[] displayData) {

        outer.removeDialog(3);


        outer.dismissInfoProgress();
        outer.trackInfoTitle = item.title;
        // Indexes 1, 2 and 4 are read, so the array needs at least five entries; a null array
        // gives a blank album, artist and genre.
        if (displayData != null) {
            outer.trackInfoAlbum = displayData[2];
            outer.trackInfoArtist = displayData[1];
            outer.trackInfoGenre = displayData[4];

        } else {
            outer.trackInfoAlbum = "";
            outer.trackInfoArtist = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();

        outer.showingTrackInfo = true;
        outer.clearInfoRequest();
        outer.showDialog(2);
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
