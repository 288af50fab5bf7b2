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
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
    this.activity.removeDialog(3);
    Audio485930.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are blanked rather than left over from the
    // previous track.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, since this path never has a Shoutcast value.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio485930.access$5100(this.activity);
    // Set before showDialog(2) so the flag is already true when the dialog is built.
    this.activity.showingTrackInfo = true;
    Audio485930.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
