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
    // Used when no track info is available.
    outer.removeDialog(3);
    Audio485931.access$5300(outer);
    Audio485931.access$5500(outer);

    outer.trackInfoTitle = item.title;
    // Blanked so values from an earlier track never show for this one.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    Audio485931.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
