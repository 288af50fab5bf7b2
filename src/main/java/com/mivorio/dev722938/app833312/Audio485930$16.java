package com.mivorio.dev722938.app833312;

final class Audio485930$16
  implements ShoutcastInfoListener
{
  final Audio485930 activity;
  final AudioItem item;

  Audio485930$16(Audio485930 paramAudio485930, AudioItem paramAudioItem)
  {
    this.activity = paramAudio485930;
    this.item = paramAudioItem;
  }

  @Override
  public final void shoutcastInfoUpdated(ShoutcastInfo info)
  {
    // Passes the stream info, together with the item it was asked for, back to the activity.
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void shoutcastInfoFailed(String url, int code)
  {
    // Only codes -3 and -1 keep the URL as lastBadUrl. Other codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadUrl = url;
  }
}
