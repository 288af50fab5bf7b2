package com.mivorio.dev722938.app833312;

final class Audio485410$16 implements ShoutcastInfoListener {
    final Audio485410 outer;
    final AudioItem item;
    
    Audio485410$16(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void shoutcastInfoUpdated(ShoutcastInfo info) {
        // Passes the stream info on to the outer activity together with the item it was requested
        // for.
        this.outer.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void shoutcastInfoFailed(String url, int code) {
        // Only these two codes keep the URL in lastBadUrl. Any other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.outer.lastBadUrl = url;
        }
    }
}
