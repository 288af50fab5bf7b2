package com.mivorio.dev722938.app833312;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Allows us to better control how images will be decoded.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	/**
	 * This sets PREFER_ARGB_8888 on the given builder and changes nothing else.
	 */
	@Override
	public final void a(final f_2 builder) {
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
