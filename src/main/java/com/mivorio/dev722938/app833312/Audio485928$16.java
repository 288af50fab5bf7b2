package com.mivorio.dev722938.app833312;

final class Audio485928$16 implements ShoutcastInfoListener {
    Audio485928$16(Audio485928 edtdownload, AudioItem dItem) {
        outer = edtdownload;
        item = dItem;
    }

    public final void shoutcastInfoUpdated(ShoutcastInfo streamInfoDisplay) {
        outer.showTrackInfo(item, streamInfoDisplay);
    }

    /**
     * Only codes -3 and -1 store the message. Every other code is ignored.
     */
    public final void shoutcastInfoFailed(String s, int i) {

        switch (i) {
            case -3:
            case -1: {
                outer.lastBadUrl = s;
                break;
            }
        }
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
