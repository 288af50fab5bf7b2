/*
 * Track-info callback bound to the activity and one AudioItem: when info arrives it closes dialog
 * 3, copies the item's title and description plus the info's artist, album and year into the
 * activity's fields, and opens dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio486314$17 implements TrackInfoListener
{
    final Audio486314 outer;
    final AudioItem item;

    Audio486314$17( Audio486314 activity, AudioItem curItem )
    {
        super();
        outer = activity;
        item = curItem;
    }

    // Fills the activity's track info fields and shows the track info dialog.
    @Override
    public final void onTrackInfo( final TrackInfo info )
    {
        final AudioItem finalTrack = item;

        outer.removeDialog( 3 );
        Audio486314.access$5300( outer );

        // prepare text views for audio info display
        outer.trackInfoTitle = finalTrack.title;
        // A null info still opens the dialog, with artist, album and year blank; the Shoutcast
        // field is always cleared.
        if ( info != null )
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = finalTrack.description;

        Audio486314.access$5100( outer );
        outer.showingTrackInfo = true;
        Audio486314.access$5500( outer );
        outer.showDialog( 2 );
    }
}
