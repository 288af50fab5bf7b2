/*
 * Shows track info for an AudioItem using only its title and description. It closes dialog 3,
 * blanks artist, album, year and shoutcast, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class ShowTrackInfoRunnable
    implements Runnable {
    final Audio485933 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio485933 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, whereas TrackInfoCallback
        // prepares it after refreshing the views.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
