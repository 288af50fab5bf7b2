package com.mivorio.dev722938.app833312;

final class Audio485928$18 implements Runnable {
    Audio485928$18(Audio485928 edtdownload, AudioItem dItem) {
        outer = edtdownload;
        item = dItem;
    }

    public final void run() {
        outer.removeDialog(3);


        Audio485928.dismissInfoProgress(outer);


        // Same result as a null track info: only title and description come from the item.
        Audio485928.clearInfoRequest(outer);


        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio485928.refreshTrackInfo(outer);


        // Marked shown before showDialog, matching the track info callback.
        outer.infoDialogShown = true;

        outer.showDialog(2);
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
