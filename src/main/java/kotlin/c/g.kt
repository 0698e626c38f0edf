/*
 * Interface g over T and R that extends e<R> and adds no members.
 */
package kotlin.c

public interface g<T, out R> : e<R> {
    
}
