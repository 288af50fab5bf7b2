/*
 * Turns a track-info lookup for one AudioItem into the track-info dialog on Audio485933. It takes
 * the title and description from the item, and artist, album and year from the result.
 */
package com.mivorio.dev722938.app833312;

final class TrackInfoCallback
    implements InfoCallback {
    final Audio485933 audio;
    final AudioItem item;

    TrackInfoCallback(Audio485933 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and year left blank instead of
        // missing.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Preparation follows the field assignment and refresh here, so the dialog is built from
        // values already set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
