package com.mivorio.dev722938.app833312;

final class Audio485928$17 implements InfoCallback {
    Audio485928$17(Audio485928 edtdownload, AudioItem dItem) {
        outer = edtdownload;
        item = dItem;
    }

    public final void onTrackInfo(TrackInfo displayData) {

        // Dialog 3 is removed before dialog 2 is shown. Missing track info leaves album, artist
        // and genre empty rather than stale.
        outer.removeDialog(3);


        Audio485928.dismissInfoProgress(outer);
        outer.infoTitle = item.title;
        if (displayData != null) {
            outer.infoAlbum = displayData.album;
            outer.infoArtist = displayData.artist;
            outer.infoGenre = displayData.genre;

        } else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio485928.refreshTrackInfo(outer);

        // Flag set before showDialog so the dialog sees it already shown. The comment field is
        // always cleared.
        outer.infoDialogShown = true;
        Audio485928.clearInfoRequest(outer);
        outer.showDialog(2);
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
