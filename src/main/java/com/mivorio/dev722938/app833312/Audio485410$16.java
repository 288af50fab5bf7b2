package com.mivorio.dev722938.app833312;

final class Audio485410$16 implements StreamInfoTask.Callback {
    final Audio485410 outer;
    final AudioItem item;
    
    Audio485410$16(Audio485410 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfo(ShoutcastInfo info) {
        // Passes the stream info on to the outer activity together with the item it was requested
        // for.
        Audio485410.access$3300(this.outer, this.item, info);
    }
    
    @Override
    public final void onMessage(String message, int code) {
        // Only these two codes are kept in streamMessage. Any other message is dropped.
        if ((code == -3) || (code == -1)) {
            this.outer.streamMessage = message;
        }
    }
}
