/*
 * Holds nullable author profile fields for PreviewItem.authorInfo, with @Keep so code shrinking
 * leaves the class in place.
 */
package cn.zz.rnlib.preview

import android.support.annotation.Keep

@Keep
data class AuthorInfo(val avatar: String? = null,
                      val id: String? = null,
                      val username: String? = null,
                      val homepage: String? = null)
