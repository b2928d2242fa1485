package com.mivorio.dev710560.app928037;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        // Images decode at full 32-bit colour quality rather than the smaller default format.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
