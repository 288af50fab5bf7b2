/*
 * Passes stream info for its item to the activity's showTrackInfo. On failure with code -3 or -1
 * it records the URL in lastBadUrl; other codes change nothing.
 */
package com.mivorio.dev722938.app833312;

final class StreamInfoCallback implements ShoutcastInfoListener {
	final AudioItem item;
	final Audio485925 audio;

	StreamInfoCallback(Audio485925 parent, AudioItem item) {
		audio = parent;
		this.item = item;
	}

	@Override
	public void shoutcastInfoUpdated(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public void shoutcastInfoFailed(String url, int code) {
		// only these codes replace the stored URL
		if ((code == -3)
				|| (code == -1)) {
			audio.lastBadUrl = url;
		}
	}

}
