/*
 * Adapts a DoubleToLongFunction: applyAsLong hands its double to the held delegate and returns the
 * long it gives back, without changing it.
 */
package unnamed;

import java.util.function.DoubleToLongFunction;

public final class $r8$wrapper$java$util$function$DoubleToLongFunction$_V_WRP implements DoubleToLongFunction {
    /**
     * Set once by the private constructor, and never null because convert screens out null before
     * constructing.
     */
    final java.util.function.DoubleToLongFunction wrappedValue;

    private $r8$wrapper$java$util$function$DoubleToLongFunction$_V_WRP(java.util.function.DoubleToLongFunction doubleToLongFunction) {
        this.wrappedValue = doubleToLongFunction;
    }

    public static DoubleToLongFunction convert(java.util.function.DoubleToLongFunction doubleToLongFunction) {
        if (doubleToLongFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$DoubleToLongFunction$_V_WRP(doubleToLongFunction);
    }

    public long applyAsLong(double value) {
        return this.wrappedValue.applyAsLong(value);
    }
}
