package com.mivorio.dev722938.app833312;

/**
 * Shows the info dialog with only the item's title and description, after removing dialog 3.
 */
final class ShowEmptyTrackInfo implements Runnable {
    private final Audio486322 audio;
    private final AudioItem item;

    ShowEmptyTrackInfo(Audio486322 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio486322.access$5300(audio);
        Audio486322.access$5500(audio);
        audio.infoTitle = item.title;
        // These fields are blanked so that values from a previous track are not shown.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio486322.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
