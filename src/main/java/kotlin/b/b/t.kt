/*
 * Declares a singleton object t that has no members.
 */
package kotlin.b.b

object t
