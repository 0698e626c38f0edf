/*
 * Array membership helpers. b scans for the first index whose element equals the argument, and a
 * null argument searches for the first null slot; a returns true when b_2.b gives a non-negative
 * index.
 */
package kotlin.a

public open class e : d() {
    companion object {

        @JvmStatic
        fun <T> Array<out T>.a(element: T): Boolean = b_2.b(this, element) >= 0

        // Index of the first element equal to the given one, or -1
        @JvmStatic
        fun <T> Array<out T>.b(element: T): Int {
            if (element == null) {
                for (index in indices)
                    if (this[index] == null)
                        return index
            } else {
                for (index in indices)
                    if (element == this[index])
                        return index
            }
            return -1
        }
    }
}
