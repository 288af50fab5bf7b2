/*
 * Shows track info using only the item's own title and description: removes dialog 3, clears the
 * request, blanks artist, album, year and Shoutcast fields, then refreshes and shows dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485931$18 implements Runnable
{
  final Audio485931 outer;
  final AudioItem item;

  Audio485931$18(Audio485931 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.dismissInfoProgress();
    outer.clearInfoRequest();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.refreshTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
