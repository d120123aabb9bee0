package com.elrerex.jordinsparkssongs;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a (f_2 builder) {
        // ARGB_8888 takes four bytes per pixel, twice RGB_565, for full colour depth.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
