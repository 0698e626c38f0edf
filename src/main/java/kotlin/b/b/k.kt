/*
 * Implements d around a Java class; equality and hash use only that class, so two instances that
 * differ only in moduleName are equal.
 */
package kotlin.b.b

class k(jClass: Class<*>, moduleName: String) : d {
    private val a: Class<*> = jClass
    private val b: String = moduleName

    override fun a(): Class<*> = a

    override fun equals(other: Any?): Boolean = other is k && a() == other.a()

    override fun hashCode(): Int = a().hashCode()

    override fun toString(): String = a().toString() + " (Kotlin reflection is not available)"
}
