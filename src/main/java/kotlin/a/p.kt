/*
 * Builds an insertion-ordered map from pairs. The vararg a sizes a LinkedHashMap with m.a of the
 * pair count and fills it in pair order, so a later duplicate key overwrites the earlier value.
 */
package kotlin.a

import kotlin.d_2

public open class p : o() {
    companion object {
        @JvmStatic
        fun <K, V> a(vararg pairs: d_2<K, V>): Map<K, V>
                = LinkedHashMap<K, V>(m.a(pairs.size))
                    .apply { m.a(this, pairs) }

        // Initial hash map capacity for the expected number of entries
        @JvmStatic
        fun a(expectedSize: Int): Int = when {
            // For example, 2 gives 3 and 12 gives 12 / 3 + 12 = 16; at 2^30 or more the result is
            // Int.MAX_VALUE.
            expectedSize < 3 -> expectedSize + 1
            expectedSize < 1073741824 -> expectedSize / 3 + expectedSize
            else -> Int.MAX_VALUE
        }

        @JvmStatic
        fun <K, V> MutableMap<in K, in V>.a(pairs: Array<out d_2<K, V>>) {
            for (pair in pairs) {
                put(pair.a(), pair.b())
            }
        }
    }
}
