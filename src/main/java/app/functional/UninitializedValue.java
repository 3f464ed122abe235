/*
 * Single marker object that SynchronizedLazyImpl keeps until its value is computed.
 */
package app.functional;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
