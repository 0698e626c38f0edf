/*
 * Holds one showcase entry as decoded from getSceneListByType. Every field is nullable with a null
 * default, so missing keys still decode, and @Keep preserves the class from shrinking.
 */
package cn.zz.rnlib.preview

import android.support.annotation.Keep

@Keep
data class PreviewItem(val thumbnail: String? = null,
                       val createTime: Long? = null,
                       val author: String? = null,
                       val authorInfo: AuthorInfo? = null,
                       val link: String? = null,
                       val type: String? = null,
                       val width: Int? = null,
                       val height: Int? = null,
                       val scene: String? = null,
                       var shares: Int? = null,
                       val duration: Any? = null,
                       val download: String? = null,
                       val id: String? = null,
                       val views: Int? = null,
                       var likes: Int? = null)
