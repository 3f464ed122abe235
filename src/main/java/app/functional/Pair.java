/*
 * Holds two values as a fixed pair of references and compares pairs by value, so they can serve as
 * map keys or set members. component1 and component2 return the same fields as getFirst and
 * getSecond, and either field may be null.
 */
package app.functional;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Pair implements Serializable {
    private final Object first;
    private final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return this.first;
    }

    public final Object getSecond() {
        return this.second;
    }

    public final Object component1() {
        return this.first;
    }

    public final Object component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair otherPair = (Pair) other;
        // Intrinsics.areEqual compares null-safely: two null fields match, while null against a
        // value does not.
        if (!Intrinsics.areEqual(this.first, otherPair.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.second, otherPair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object firstValue = this.first;
        int secondHash = 0;
        // The first hash is multiplied by 31, and a null field counts as 0. For example, hashes 2
        // and 3 give 2*31+3 = 65.
        int result = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        return result + secondHash;
    }

    @Override
    public String toString() {
        // A null field prints as "null", as in (a, null).
        return "(" + this.first + ", " + this.second + ")";
    }
}
