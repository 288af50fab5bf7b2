/*
 * Passes stream info for one AudioItem on to Audio485409; on failure it keeps the HTML in
 * lastBadHtml only for error codes -3 and -1 and drops any other failure.
 */
package com.mivorio.dev722938.app833312;

final class Audio485409$16 implements StreamInfoTask.Callback {
	final AudioItem item;
	final Audio485409 outer;

	Audio485409$16(Audio485409 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Audio485409.access$3300(this.outer, this.item, info);
	}

	@Override
	public final void onFailure(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
