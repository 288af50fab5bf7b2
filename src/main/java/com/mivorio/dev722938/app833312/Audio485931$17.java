/*
 * When track info arrives, removes dialog 3, fills the outer activity's track-info fields from the
 * item and the array, then shows dialog 2. Array indexes 1 to 3 go to artist, album and year,
 * index 0 is unused, and a null array blanks them.
 */
package com.mivorio.dev722938.app833312;

final class Audio485931$17 implements TrackInfoListener
{
  final Audio485931 outer;
  final AudioItem item;

  Audio485931$17(Audio485931 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void trackInfoUpdated(String[] trackInfo)
  {
    outer.removeDialog(3);
    outer.dismissInfoProgress();

    outer.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
        outer.trackInfoArtist = trackInfo[1];
        outer.trackInfoAlbum = trackInfo[2];
        outer.trackInfoYear = trackInfo[3];
    }
    else
    {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.clearInfoRequest();
    outer.showDialog(2);
  }
}
