/*
 * Runnable that opens the same track info dialog as Audio486314$17, but with only the item's title
 * and description and every other field blank.
 */
package com.mivorio.dev722938.app833312;

final class Audio486314$18 implements Runnable
{
    Audio486314$18( Audio486314 activity, AudioItem audioitem )
    {
        super();
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        final AudioItem finalTrack = item;
        outer.removeDialog( 3 );
        Audio486314.access$5300( outer );
        // Unlike Audio486314$17, access$5500 runs here before the fields are filled rather than
        // after showingTrackInfo is set.
        Audio486314.access$5500( outer );

            // prepare text views for audio info display
            outer.trackInfoTitle = finalTrack.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = finalTrack.description;

            Audio486314.access$5100( outer );
            outer.showingTrackInfo = true;
            outer.showDialog( 2 );
    }

    final AudioItem item;
    final Audio486314 outer;
}
