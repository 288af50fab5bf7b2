package com.mivorio.dev722938.app833312;

final class Audio485031DownloadCallback
implements RemoteTrackInfoTask.Callback {
	final Audio485031 owner;
	final AudioItem item;
	
	Audio485031DownloadCallback(Audio485031 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo result) {
		owner.handleDownloadCallback(item, result);
	}

	@Override
	public final void onUrl(String url, int readSize) {
		// Only these two read sizes record url as lastUrl; any other value leaves it unchanged.
		if (readSize == -3 ||
				readSize == -1) {
			owner.lastUrl = url;
		}
	}
}
