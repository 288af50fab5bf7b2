/*
 * Passes stream-info results for one AudioItem to Audio485933: info is shown as track info, and
 * some errors keep the stream HTML.
 */
package com.mivorio.dev722938.app833312;

final class ShoutcastCallback
    implements StreamInfoTask.Callback {
    final Audio485933 audio;
    final AudioItem item;

    ShoutcastCallback(Audio485933 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamHtml, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            audio.lastBadHtml = streamHtml;
        }
    }
}
