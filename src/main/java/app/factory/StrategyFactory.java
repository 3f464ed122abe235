/*
 * Returns a new DefaultValidationStrategy on each call, typed as the ValidationStrategy interface.
 */
package app.factory;

import validation.DefaultValidationStrategy;
import validation.ValidationStrategy;

public class StrategyFactory {
    public ValidationStrategy createDefaultStrategy(){
        return new DefaultValidationStrategy();
    }
}
