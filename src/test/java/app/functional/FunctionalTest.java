/*
 * Tests the functional helpers from inside their own package, because LazyKt is package-private.
 * The lazy test shows that a throwing initialiser leaves the value unset, so the next getValue
 * runs the initialiser again and that second result is then kept. The other test covers Pair
 * equality, hashCode and toString, null members, and Unit's name.
 */
package app.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Lazy (once, again after a throw), Pair, TuplesKt.to, Unit. LazyKt is package-private. */
public class FunctionalTest {

    @Test
    public void lazyInitialisesOnceAndRetriesAfterAThrow() {
        // An array, so the lambda can count its calls.
        int[] calls = {0};
        Lazy lazy = LazyKt.lazy(() -> {
            if (++calls[0] == 1) throw new IllegalStateException("first");
            return "value" + calls[0];
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("value2", lazy.getValue());
        assertEquals("value2", lazy.getValue());
        assertEquals(2, calls[0]);
        assertEquals("value2", lazy.toString());
    }

    @Test
    public void pairsAndUnit() {
        Pair pair = TuplesKt.to(1, 2);
        assertEquals(new Pair(1, 2), pair);
        assertNotEquals(new Pair(2, 1), pair);
        // Pair's hash is hash(first) times 31 plus hash(second): 1 times 31 plus 2 gives 33.
        assertEquals(33, pair.hashCode());
        assertEquals(new Pair(null, "b"), TuplesKt.to(null, "b"));
        assertEquals("(1, 2)", pair.toString());
        assertEquals("kotlin.Unit", Unit.INSTANCE.toString());
    }
}
