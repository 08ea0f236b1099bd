/*
 * Adapts an IntToLongFunction by holding a delegate and forwarding applyAsLong to it. Any
 * exception from the delegate passes through unchanged.
 */
package unnamed;

import java.util.function.IntToLongFunction;

public final class $r8$wrapper$java$util$function$IntToLongFunction$_V_WRP implements IntToLongFunction {
    final java.util.function.IntToLongFunction wrappedValue;

    private $r8$wrapper$java$util$function$IntToLongFunction$_V_WRP(java.util.function.IntToLongFunction intToLongFunction) {
        this.wrappedValue = intToLongFunction;
    }

    /**
     * Null in gives null out. Otherwise each call builds a new wrapper around the given function.
     */
    public static IntToLongFunction convert(java.util.function.IntToLongFunction intToLongFunction) {
        if (intToLongFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$IntToLongFunction$_V_WRP(intToLongFunction);
    }

    public long applyAsLong(int value) {
        return this.wrappedValue.applyAsLong(value);
    }
}
