package com.mivorio.dev722938.app833312;

final class Audio485931$17 implements InfoCallback
{
  final Audio485931 outer;
  final AudioItem item;

  Audio485931$17(Audio485931 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio485931.access$5300(outer);

    outer.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
    }
    else
    {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    Audio485931.access$5100(outer);
    // showingTrackInfo is set before showDialog(2).
    outer.showingTrackInfo = true;
    Audio485931.access$5500(outer);
    outer.showDialog(2);
  }
}
