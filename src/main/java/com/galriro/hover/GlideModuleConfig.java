/*
 * Supplies Glide's build options through the GlideModule hook by replacing the default memory
 * cache with a byte-bounded LRU cache. registerComponents leaves Glide's components unchanged.
 */
package com.galriro.hover;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class GlideModuleConfig implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // MEMORY: Limit memory cache to 80M
        builder.setMemoryCache(new LruResourceCache(1024 * 1024 * 80));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
