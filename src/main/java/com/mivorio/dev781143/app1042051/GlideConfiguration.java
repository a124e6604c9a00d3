package com.mivorio.dev781143.app1042051;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration that decodes images as ARGB_8888.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(final f_2 builder) {
        // Glide is told to prefer 32-bit ARGB_8888 decoding for every image loaded with this
        // configuration.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
