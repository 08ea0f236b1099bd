/*
 * Adapts a LongToDoubleFunction by storing a delegate and forwarding applyAsDouble to it, so any
 * precision lost when large longs become doubles is decided by the delegate.
 */
package unnamed;

import java.util.function.LongToDoubleFunction;

public final class $r8$wrapper$java$util$function$LongToDoubleFunction$_V_WRP implements LongToDoubleFunction {
    final java.util.function.LongToDoubleFunction wrappedValue;

    private $r8$wrapper$java$util$function$LongToDoubleFunction$_V_WRP(java.util.function.LongToDoubleFunction longToDoubleFunction) {
        this.wrappedValue = longToDoubleFunction;
    }

    public static LongToDoubleFunction convert(java.util.function.LongToDoubleFunction longToDoubleFunction) {
        // Null maps to null, so no wrapper is built around a missing function.
        if (longToDoubleFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$LongToDoubleFunction$_V_WRP(longToDoubleFunction);
    }

    public double applyAsDouble(long value) {
        return this.wrappedValue.applyAsDouble(value);
    }
}
