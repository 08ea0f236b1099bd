/*
 * Adapts a DoubleToIntFunction by storing a delegate and forwarding applyAsInt to it, so any
 * rounding or range handling belongs to the delegate.
 */
package unnamed;

import java.util.function.DoubleToIntFunction;

public final class $r8$wrapper$java$util$function$DoubleToIntFunction$_V_WRP implements DoubleToIntFunction {
    final java.util.function.DoubleToIntFunction wrappedValue;

    private $r8$wrapper$java$util$function$DoubleToIntFunction$_V_WRP(java.util.function.DoubleToIntFunction doubleToIntFunction) {
        this.wrappedValue = doubleToIntFunction;
    }

    /**
     * Returns null for null and otherwise a new wrapper on every call, so two conversions of one
     * delegate give distinct objects.
     */
    public static DoubleToIntFunction convert(java.util.function.DoubleToIntFunction doubleToIntFunction) {
        if (doubleToIntFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$DoubleToIntFunction$_V_WRP(doubleToIntFunction);
    }

    public int applyAsInt(double value) {
        return this.wrappedValue.applyAsInt(value);
    }
}
