/*
 * The array-and-flag a only delegates to b, so a String[] is always copied, while an Object[]
 * flagged as varargs comes back as is. The vararg a builds an ArrayList and skips a_2 when there
 * are no elements.
 */
package kotlin.a

import java.util.Arrays

public open class g {
    companion object {
        @JvmStatic
        fun a(array: Array<out Any?>, isVarargs: Boolean): Array<Any?> = b(array, isVarargs)

        @JvmStatic
        fun <T> a(vararg elements: T): MutableList<T>
                = if (elements.size > 0) ArrayList<T>(a_2(elements, true)) else ArrayList<T>()

        // Reuses an Object[] passed as varargs, otherwise copies into a new Object[]
        @Suppress("UNCHECKED_CAST")
        private fun <T> b(array: Array<out T>, isVarargs: Boolean): Array<Any?>
                = if (isVarargs && array.javaClass == Array<Any?>::class.java) array as Array<Any?> else Arrays.copyOf(array, array.size, Array<Any?>::class.java)
    }
}
