package com.mivorio.dev722938.app833312;

/**
 * Fills the activity's info fields for this item and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoCallback implements InfoCallback {
    private final Audio486322 audio;
    private final AudioItem item;

    TrackInfoCallback(Audio486322 a, AudioItem i) {
        audio = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio486322.access$5300(audio);
        audio.infoTitle = item.title;
        // A null info blanks artist, album and year so that values from a previous track are not
        // shown.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio486322.access$5100(audio);
        // The flag is set before dialog 2 is shown.
        audio.trackInfoShown = true;
        Audio486322.access$5500(audio);
        audio.showDialog(2);
    }
}
