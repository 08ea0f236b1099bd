/*
 * Adapts an IntFunction so that apply forwards its int argument to a held delegate and returns the
 * delegate's object result.
 */
package unnamed;

import java.util.function.IntFunction;

public final class $r8$wrapper$java$util$function$IntFunction$_V_WRP implements IntFunction {
    final java.util.function.IntFunction wrappedValue;

    private $r8$wrapper$java$util$function$IntFunction$_V_WRP(java.util.function.IntFunction intFunction) {
        this.wrappedValue = intFunction;
    }

    public static IntFunction convert(java.util.function.IntFunction intFunction) {
        // Null is returned as null instead of being wrapped.
        if (intFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$IntFunction$_V_WRP(intFunction);
    }

    public Object apply(int value) {
        return this.wrappedValue.apply(value);
    }
}
