package com.mivorio.dev722938.app833312;

final class Audio485410$18 implements Runnable {
    final Audio485410 outer;
    final AudioItem item;

    Audio485410$18(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info. It clears the artist, album, genre and comment fields.
        this.outer.removeDialog(3);
        Audio485410.access$5300(this.outer);
        // This call comes before trackInfoReady is set, unlike in the info callback.
        Audio485410.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio485410.access$5100(this.outer);
        // This is set after the fields are filled and before dialog 2 opens.
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
