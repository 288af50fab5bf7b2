/*
 * Shows dialog 2 for one audio item using only its title and description; artist, album, year and
 * shoutcast are left empty. Dialog 3 is removed first.
 */
package com.mivorio.dev722938.app833312;

final class Audio486319$18 implements Runnable
{
    final Audio486319 this$0;
    final AudioItem val$audioItem;
    
    Audio486319$18(final Audio486319 audio486319App, final AudioItem val$audioItem) {
        this.this$0 = audio486319App;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio486319.resetTrackInfoState(this.this$0);
        // Called before the fields are filled, whereas the track info listener calls it after the
        // view is updated.
        Audio486319.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio486319.updateTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
