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
	public final void shoutcastInfoUpdated(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void shoutcastInfoFailed(String url, int code) {
		// Only these two codes record url as lastBadUrl; any other code leaves it unchanged.
		if (code == -3 ||
				code == -1) {
			owner.lastBadUrl = url;
		}
	}
}
