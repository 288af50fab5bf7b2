/*
 * Runnable that opens dialog 2 for one audio item with only its title and description, leaving
 * artist, album, year and shoutcast text empty.
 */
package com.mivorio.dev722938.app833312;

final class Audio485013$18 implements Runnable {
    final Audio485013 audio;
    final AudioItem audioItem;
    
    Audio485013$18(final Audio485013 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.dismissInfoProgress();
        this.audio.clearInfoRequest();
        this.audio.trackInfoTitle = this.audioItem.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
