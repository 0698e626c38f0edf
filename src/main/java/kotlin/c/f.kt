/*
 * Interface combining kotlin.b.a.a_2 and e that adds k() and narrows j() to return f.a_2.
 */
package kotlin.c

public interface f<out R> : kotlin.b.a.a_2<R>, e<R> {
    public fun k(): R

    override fun j(): f.a_2<R>

    public interface a_2<out R> : kotlin.b.a.a_2<R>, e.a_2<R>
}
