/*
 * Glide module that asks Glide to decode images in ARGB_8888, the 32-bit format with alpha;
 * registerComponents adds nothing, so Glide's default components stay in place.
 */
package com.mivorio.dev722938.app833312;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Allows us to better control how images will be decoded.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(final Context context, final GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(final Context context, final Glide glide) {
	}
}
