package com.mivorio.dev722938.app833312;

final class Audio485031DownloadCallback
implements ShoutcastInfoListener {
	final Audio485031 owner;
	final AudioItem item;
	
	Audio485031DownloadCallback(Audio485031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void shoutcastInfoUpdated(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void shoutcastInfoFailed(String url, int readSize) {
		// Only these two read sizes record url as lastBadUrl; any other value leaves it unchanged.
		if (readSize == -3 ||
				readSize == -1) {
			owner.lastBadUrl = url;
		}
	}
}
