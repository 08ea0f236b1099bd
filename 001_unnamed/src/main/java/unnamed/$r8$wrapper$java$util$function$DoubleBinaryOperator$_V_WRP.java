/*
 * Adapts a DoubleBinaryOperator so that applyAsDouble forwards both double operands to a held
 * delegate and returns its result unchanged. convert is the only way to obtain an instance.
 */
package unnamed;

import java.util.function.DoubleBinaryOperator;

public final class $r8$wrapper$java$util$function$DoubleBinaryOperator$_V_WRP implements DoubleBinaryOperator {
    final java.util.function.DoubleBinaryOperator wrappedValue;

    private $r8$wrapper$java$util$function$DoubleBinaryOperator$_V_WRP(java.util.function.DoubleBinaryOperator doubleBinaryOperator) {
        this.wrappedValue = doubleBinaryOperator;
    }

    public static DoubleBinaryOperator convert(java.util.function.DoubleBinaryOperator doubleBinaryOperator) {
        // A null operator yields null instead of a wrapper, so callers must still handle null.
        if (doubleBinaryOperator == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$DoubleBinaryOperator$_V_WRP(doubleBinaryOperator);
    }

    public double applyAsDouble(double left, double right) {
        return this.wrappedValue.applyAsDouble(left, right);
    }
}
