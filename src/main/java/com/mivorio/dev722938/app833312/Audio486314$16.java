/*
 * Download callback created for one AudioItem: a finished download result goes with that item to
 * the activity's access$3300, and status reports with code -3 or -1 keep their HTML in
 * lastBadHtml.
 */
package com.mivorio.dev722938.app833312;

final class Audio486314$16 implements ShoutcastDownloader.DownloadListener2
{
    Audio486314$16( Audio486314 this$0, AudioItem audioitem )
    {
        super();
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onDownloadFinished( ShoutcastDownloadResult shoutcastdownloadresult )
    {
        Audio486314.access$3300( outer, item, shoutcastdownloadresult );
    }

    @Override
    public final void onStatus( String html, int code )
    {
        // Every other status code is ignored.
        if ( code == -3 || code == -1 )
        {
            outer.lastBadHtml = html;
            return;
        } else
        {
            return;
        }
    }

    final AudioItem item;
    final Audio486314 outer;
}
