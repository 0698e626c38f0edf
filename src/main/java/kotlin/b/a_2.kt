/*
 * The receiver must be a d at runtime, or the cast throws ClassCastException. Its a() supplies the
 * class, and primitive classes are matched by name, so int becomes java.lang.Integer. The void
 * class is primitive too but matches no name, so it comes back unchanged.
 */
@file:JvmName("a_2")

package kotlin.b

import kotlin.b.b.d

// Java class behind the given class, with primitive classes replaced by their boxed ones
@Suppress("UNCHECKED_CAST")
public fun <T : Any> kotlin.c.b_2<T>.a(): Class<T> {
    val jClass = (this as d).a() as Class<T>
    if (!jClass.isPrimitive) {
        return jClass
    }
    return when (jClass.name) {
        "double" -> java.lang.Double::class.java
        "int" -> java.lang.Integer::class.java
        "byte" -> java.lang.Byte::class.java
        "char" -> java.lang.Character::class.java
        "long" -> java.lang.Long::class.java
        "boolean" -> java.lang.Boolean::class.java
        "float" -> java.lang.Float::class.java
        "short" -> java.lang.Short::class.java
        else -> jClass
    } as Class<T>
}
