package com.mivorio.dev722938.app833312;

final class Audio485410$17 implements InfoCallback {
    final Audio485410 outer;
    final AudioItem item;

    Audio485410$17(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The dialog is closed before the detail dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio485410.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackGenre = info.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // The comment is always cleared, even when info is present.
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio485410.access$5100(this.outer);
        // trackInfoReady is set only after every track field has been filled.
        this.outer.trackInfoReady = true;
        Audio485410.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
