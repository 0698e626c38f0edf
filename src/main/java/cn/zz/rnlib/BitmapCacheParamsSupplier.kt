package cn.zz.rnlib

import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams

/**
 * Fresco reads bitmap cache limits from this supplier. Each call builds a new params object.
 */
internal object BitmapCacheParamsSupplier : Supplier<MemoryCacheParams> {

    override fun get(): MemoryCacheParams {
        return createParams()
    }

    // All limits are zero, so nothing is kept in the bitmap memory cache
    fun createParams(): MemoryCacheParams {
        return MemoryCacheParams(0, 0, 0, 0, 0)
    }
}
