/*
 * Passes Shoutcast metadata results for one AudioItem back to an Audio486322: an update is shown
 * as track info for that item, and certain failure codes record the failing URL in lastBadUrl.
 */
package com.mivorio.dev722938.app833312;

final class ShoutcastCallback implements ShoutcastInfoListener {
    private final Audio486322 audio;
    private final AudioItem item;

    ShoutcastCallback(Audio486322 a, AudioItem ai) {
        audio = a;
        item = ai;
    }

    @Override
    public final void shoutcastInfoUpdated(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void shoutcastInfoFailed(String url, int code) {
        // Only codes -3 and -1 update the stored URL. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
}
