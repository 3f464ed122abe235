/*
 * Computes a value on the first getValue call and caches it in the volatile _value, which holds
 * UninitializedValue.INSTANCE until then. After initialization, reads return without taking the
 * lock. The first callers lock and check again, so the initializer runs at most once if it returns
 * normally. If it throws, _value and initializer are left unchanged and the next call tries again.
 */
package app.functional;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl implements Lazy, Serializable {
    private volatile Object _value;
    private Function0<? extends Object> initializer;
    private final Object lock;

    public SynchronizedLazyImpl(Function0<? extends Object> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UninitializedValue.INSTANCE;
        // A null lock means the object locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public boolean isInitialized() {
        return this._value != UninitializedValue.INSTANCE;
    }

    @Override
    public Object getValue() {
        Object result;
        Object currentValue = this._value;
        // Fast path: a value that is already set is returned without locking.
        if (currentValue != UninitializedValue.INSTANCE) {
            return currentValue;
        }
        synchronized (this.lock) {
            result = this._value;
            // Checked again under the lock, since another thread may have set the value while this
            // one waited.
            if (result == UninitializedValue.INSTANCE) {
                Function0<? extends Object> initializerFunction = this.initializer;
                Intrinsics.checkNotNull(initializerFunction);
                result = initializerFunction.invoke();
                this._value = result;
                // Cleared only after the value is stored, so the initializer is kept for a retry
                // if invoke throws.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Checks first, so printing never runs the initializer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
