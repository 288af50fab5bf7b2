/*
 * Fills the Audio486322 track-info fields for one item using only its title and description,
 * blanks the others, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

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
        audio.dismissInfoProgress();
        audio.clearInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoGenre = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        // The fields are refreshed before the flag is set and dialog 2 is shown, so the dialog
        // opens with these values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
