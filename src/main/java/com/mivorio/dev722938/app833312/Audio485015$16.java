/*
 * Callback for one item's stream info request: a completed result is shown as that item's track
 * info, and status -3 or -1 stores the URL in lastUrl.
 */
package com.mivorio.dev722938.app833312;

final class Audio485015$16 implements StreamInfoTask.Callback
{
	final Audio485015 owner;
	final AudioItem item;

	Audio485015$16(Audio485015 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onComplete(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String url, int status) {
		if (status == -3 || status == -1) {
			owner.lastUrl = url;
		}
	}
}
