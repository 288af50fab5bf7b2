package com.mivorio.dev722938.app833312;

final class Audio485013$17 implements InfoCallback {
    final Audio485013 audio;
    final AudioItem audioItem;
    
    Audio485013$17(final Audio485013 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio485013.access$5300(this.audio);
        this.audio.trackInfoTitle = this.audioItem.title;
        // Without track info, artist, album and year become empty strings, never null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared. The title and description always come from the
        // audio item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        Audio485013.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio485013.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
