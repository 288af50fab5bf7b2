/*
 * Fills the activity's track-info fields when a track-info lookup returns, then shows the result:
 * it removes dialog 3, copies title and description from the item, takes artist, album and year
 * from elements 1 to 3 of the array, or blanks when the array is null, and opens dialog 2.
 */
package com.mivorio.dev722938.app833312;

final class Audio485930$17
  implements TrackInfoListener
{
  final Audio485930 activity;
  final AudioItem item;

  Audio485930$17(Audio485930 paramAudio485930, AudioItem paramAudioItem)
  {
    this.activity = paramAudio485930;
    this.item = paramAudioItem;
  }

  @Override
  public final void trackInfoUpdated(String[] paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.dismissInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      // Element 0 is not read, so a non-null array needs at least four elements.
      this.activity.trackInfoArtist = paramTrackInfo[1];
      this.activity.trackInfoAlbum = paramTrackInfo[2];
      this.activity.trackInfoYear = paramTrackInfo[3];
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.clearInfoRequest();
    this.activity.showDialog(2);
  }
}
