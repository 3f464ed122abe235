package app.functional;

/**
 * A value computed on first use (see SynchronizedLazyImpl and LazyKt.lazy).
 */
public interface Lazy {
    Object getValue();
}
