/*
 * Single shared instance with a fixed string form, for calls with no meaningful result.
 */
package app.functional;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

    private Unit() {
    }
}
