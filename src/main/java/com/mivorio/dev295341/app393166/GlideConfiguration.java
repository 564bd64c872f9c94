package com.mivorio.dev295341.app393166;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Makes Glide decode bitmaps as ARGB_8888.
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format is set; the builder is otherwise left as passed in.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
