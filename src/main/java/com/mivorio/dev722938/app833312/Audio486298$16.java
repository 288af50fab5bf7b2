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
	public final void shoutcastInfoFailed(String originalHTML, int loadError) {
		// Keep the raw response for these two error codes
    	if (loadError == -3 || loadError == -1) {
    		// Other error codes leave lastBadUrl as it was.
    		audio.lastBadUrl = originalHTML;
    	}	    	
	}
}
