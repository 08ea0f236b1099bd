/*
 * Adapts a ToLongFunction so that applyAsLong forwards its object argument to a held delegate and
 * returns the resulting long unchanged.
 */
package unnamed;

import java.util.function.ToLongFunction;

public final class $r8$wrapper$java$util$function$ToLongFunction$_V_WRP implements ToLongFunction {
    final java.util.function.ToLongFunction wrappedValue;

    private $r8$wrapper$java$util$function$ToLongFunction$_V_WRP(java.util.function.ToLongFunction toLongFunction) {
        this.wrappedValue = toLongFunction;
    }

    public static ToLongFunction convert(java.util.function.ToLongFunction toLongFunction) {
        // Returns null for a null function, so wrappers never hold null.
        if (toLongFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$ToLongFunction$_V_WRP(toLongFunction);
    }

    public long applyAsLong(Object value) {
        return this.wrappedValue.applyAsLong(value);
    }
}
