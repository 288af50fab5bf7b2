/*
 * Handles track info for one audio item: it removes dialog 3, resets the track info state and
 * fills the fields. Title and description come from the item; artist, album and year come from the
 * info if it arrived. It then updates the view, sets showingTrackInfo, calls prepareTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio486319$17 implements TrackInfoListener
{
    final Audio486319 this$0;
    final AudioItem val$audioItem;
    
    Audio486319$17(final Audio486319 audio486319App, final AudioItem val$audioItem) {
        this.this$0 = audio486319App;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio486319.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Even when the info is null the dialog is shown, with artist, album and year left empty.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio486319.updateTrackInfoView(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio486319.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
