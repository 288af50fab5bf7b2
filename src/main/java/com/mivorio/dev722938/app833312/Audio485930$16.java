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
  public final void shoutcastInfoUpdated(ShoutcastInfo paramDownloadResult)
  {
    // Passes the download result, together with the item it was started for, back to the activity.
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void shoutcastInfoFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text as lastBadUrl. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadUrl = paramString;
  }
}
