/*
 * Builds a Pair from two values as a shorter form of its constructor.
 */
package app.functional;

public abstract class TuplesKt {
    public static final Pair to(Object first, Object second) {
        return new Pair(first, second);
    }
}
