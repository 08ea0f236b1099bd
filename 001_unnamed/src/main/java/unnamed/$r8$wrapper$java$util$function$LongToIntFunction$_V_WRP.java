/*
 * Adapts a LongToIntFunction: applyAsInt forwards the long to a held delegate, which alone decides
 * how values outside the int range are narrowed.
 */
package unnamed;

import java.util.function.LongToIntFunction;

public final class $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP implements LongToIntFunction {
    final java.util.function.LongToIntFunction wrappedValue;

    private $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP(java.util.function.LongToIntFunction longToIntFunction) {
        this.wrappedValue = longToIntFunction;
    }

    /**
     * Returns null for null, and otherwise a new wrapper on each call.
     */
    public static LongToIntFunction convert(java.util.function.LongToIntFunction longToIntFunction) {
        if (longToIntFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$LongToIntFunction$_V_WRP(longToIntFunction);
    }

    public int applyAsInt(long value) {
        return this.wrappedValue.applyAsInt(value);
    }
}
