/*
 * Holds the reply body that PreViewApi.addLike returns.
 */
package cn.zz.rnlib.preview

import android.support.annotation.Keep

@Keep
data class PostRespone(val msg: String? = null, val data: List<Any>? = null, val status: String? = null)
