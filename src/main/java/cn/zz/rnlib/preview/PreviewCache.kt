/*
 * Keeps preview items in one process-wide map by id; items without an id are not stored.
 */
package cn.zz.rnlib.preview

object PreviewCache {

    private val items = mutableMapOf<String, PreviewItem>()

    fun cacheItem(previewItem: PreviewItem) {
        previewItem.id?.let { items[it] = previewItem }
    }

    fun getItem(id: String): PreviewItem? {
        return items[id]
    }
}
