package com.mivorio.dev889414.app1043743;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// This can provide a globally-reachable configuration for image loading including what Bitmap
// format to use.
public class GlideConfiguration implements a {
	/**
	 * Only the bitmap preference is set; every other value already on the builder is left
	 * unchanged.
	 */
	@Override
	public final void a(f_2 builder) {
		// Prefer ARGB_8888 bitmaps for full color resolution.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
