/*
 * Receives Shoutcast info for one AudioItem: it shows updated info through the outer object, and
 * on failure it records the failing URL in lastBadUrl for two specific codes.
 */
package com.mivorio.dev722938.app833312;

final class Audio485928$16 implements ShoutcastInfoListener {
    Audio485928$16(Audio485928 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void shoutcastInfoUpdated(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    /**
     * Only codes -3 and -1 store the URL. Every other code is ignored.
     */
    public final void shoutcastInfoFailed(String url, int code) {

        switch (code) {
            case -3:
            case -1: {
                outer.lastBadUrl = url;
                break;
            }
        }
    }

    private final Audio485928 outer;
    private final AudioItem item;
}
