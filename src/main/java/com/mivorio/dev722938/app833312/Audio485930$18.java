/*
 * Fallback that shows track info with only the item's title and description: it removes dialog 3,
 * clears the pending request, blanks artist, album, year and Shoutcast text, refreshes, and opens
 * dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485930$18
  implements Runnable
{
  final Audio485930 activity;
  final AudioItem item;

  Audio485930$18(Audio485930 paramAudio485930, AudioItem paramAudioItem)
  {
    this.activity = paramAudio485930;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissInfoProgress();
    this.activity.clearInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
