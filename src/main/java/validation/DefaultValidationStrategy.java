package validation;

/**
 * The default strategy StrategyFactory creates on each call.
 */
public class DefaultValidationStrategy implements ValidationStrategy {
}
