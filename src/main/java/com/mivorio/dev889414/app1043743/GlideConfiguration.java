package com.mivorio.dev889414.app1043743;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// This can provide a globally-reachable configuration for image loading including what Bitmap
// format to use.
public class GlideConfiguration implements GlideModule {
	/**
	 * Only the bitmap preference is set; every other value already on the builder is left
	 * unchanged.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Prefer ARGB_8888 bitmaps for full color resolution.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
