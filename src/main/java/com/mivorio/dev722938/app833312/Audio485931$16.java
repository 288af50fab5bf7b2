package com.mivorio.dev722938.app833312;

final class Audio485931$16 implements StreamInfoTask.Callback
{
	final Audio485931 outer;
	final AudioItem item;

	Audio485931$16(Audio485931 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info)
	{
		Audio485931.access$3300(outer, item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = html;
	}
}
