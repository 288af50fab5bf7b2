package com.mivorio.dev722938.app833312;

final class Audio485930$16
  implements RemoteTrackInfoTask.DownloadListener2
{
  final Audio485930 activity;
  final AudioItem item;

  Audio485930$16(Audio485930 paramAudio485930, AudioItem paramAudioItem)
  {
    this.activity = paramAudio485930;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadFinished(DownloadResult paramDownloadResult)
  {
    // Passes the download result, together with the item it was started for, back to the activity.
    Audio485930.access$3300(this.activity, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the returned text as lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
