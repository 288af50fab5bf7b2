package com.mivorio.dev722938.app833312;

final class Audio485931$16 implements ShoutcastInfoListener
{
	final Audio485931 outer;
	final AudioItem item;

	Audio485931$16(Audio485931 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void shoutcastInfoUpdated(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void shoutcastInfoFailed(String url, int code)
	{
		// Only codes -3 and -1 keep the URL in lastBadUrl. Other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.lastBadUrl = url;
	}
}
