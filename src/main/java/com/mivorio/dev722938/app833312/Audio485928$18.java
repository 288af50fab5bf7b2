/*
 * Shows track info with only the AudioItem's title and description, leaving the other fields
 * blank, after clearing dialog 3, the progress indicator and the pending request.
 */
package com.mivorio.dev722938.app833312;

final class Audio485928$18 implements Runnable {
    Audio485928$18(Audio485928 edtdownload, AudioItem dItem) {
        outer = edtdownload;
        item = dItem;
    }

    public final void run() {
        outer.removeDialog(3);


        outer.dismissInfoProgress();


        outer.clearInfoRequest();


        outer.trackInfoTitle = item.title;
        outer.trackInfoAlbum = "";
        outer.trackInfoArtist = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();


        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
