package com.dalvito.daddyyankeenewsongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only this decode format is set; the builder is otherwise left unchanged.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // decode images at full ARGB_8888 quality
      builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
