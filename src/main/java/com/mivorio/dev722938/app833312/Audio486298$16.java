package com.mivorio.dev722938.app833312;

/**
 * Stream info callback tied to one item; a result is passed on to the activity together with that
 * item.
 */
final class Audio486298$16 implements ShoutcastInfoListener {
	final Audio486298 audio;
	final AudioItem item;
	
	Audio486298$16(Audio486298 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void shoutcastInfoUpdated(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void shoutcastInfoFailed(String url, int code) {
		// Keep the URL for these two codes
    	if (code == -3 || code == -1) {
    		// Other codes leave lastBadUrl as it was.
    		audio.lastBadUrl = url;
    	}	    	
	}
}
