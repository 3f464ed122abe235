package validation;

/**
 * The type StrategyFactory hands out; callers use no members of it.
 */
public interface ValidationStrategy {
}
