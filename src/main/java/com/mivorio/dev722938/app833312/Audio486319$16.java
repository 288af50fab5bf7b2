/*
 * Download listener for one audio item: a finished download is passed with the item to
 * showTrackInfo, and the string that comes with status -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev722938.app833312;

final class Audio486319$16 implements Downloader.DownloadListener2 {
    final Audio486319 this$0;
    final AudioItem val$audioItem;

    Audio486319$16(final Audio486319 audio486319App, final AudioItem val$audioItem) {
        this.this$0 = audio486319App;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$audioItem, downloadResult);
    }

    @Override
    public final void onStatus(final String s, final int n) {
        // All other status codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
