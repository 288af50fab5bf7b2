/*
 * Listener bound to one audio item: when track info arrives it closes dialog 3 and the progress
 * indicator, fills the activity's track-info fields and opens dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485013$17 implements TrackInfoListener {
    final Audio485013 audio;
    final AudioItem audioItem;
    
    Audio485013$17(final Audio485013 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void trackInfoUpdated(final String[] trackInfo) {
        this.audio.removeDialog(3);
        this.audio.dismissInfoProgress();
        this.audio.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo[1];
            this.audio.trackInfoAlbum = trackInfo[2];
            this.audio.trackInfoYear = trackInfo[3];
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.clearInfoRequest();
        this.audio.showDialog(2);
    }
}
