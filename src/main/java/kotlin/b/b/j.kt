/*
 * Abstract base over h that holds a private Int and whose toString defers to r.a.
 */
package kotlin.b.b

abstract class j(private val a: Int) : h {
    override fun toString(): String {
        return r.a(this)
    }
}
