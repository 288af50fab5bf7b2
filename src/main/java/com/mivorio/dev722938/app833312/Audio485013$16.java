package com.mivorio.dev722938.app833312;

final class Audio485013$16 implements ShoutcastInfoListener {
    final Audio485013 audio;
    final AudioItem audioItem;

    Audio485013$16(final Audio485013 audio, final AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void shoutcastInfoUpdated(final ShoutcastInfo info) {
        this.audio.showTrackInfo(this.audioItem, info);
    }

    @Override
    public final void shoutcastInfoFailed(final String url, final int code) {
        // Only codes -3 and -1 store the URL in lastBadUrl. Any other code leaves the previous
        // value in place.
        if (code == -3 || code == -1) {
            this.audio.lastBadUrl = url;
        }
    }
}
