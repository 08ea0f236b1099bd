/*
 * Adapts a DoubleFunction: convert wraps a non-null delegate, and apply passes the double argument
 * to it and returns whatever object it produces.
 */
package unnamed;

import java.util.function.DoubleFunction;

public final class $r8$wrapper$java$util$function$DoubleFunction$_V_WRP implements DoubleFunction {
    final java.util.function.DoubleFunction wrappedValue;

    private $r8$wrapper$java$util$function$DoubleFunction$_V_WRP(java.util.function.DoubleFunction doubleFunction) {
        this.wrappedValue = doubleFunction;
    }

    public static DoubleFunction convert(java.util.function.DoubleFunction doubleFunction) {
        // Null input returns null, so no wrapper ever holds a null delegate.
        if (doubleFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$DoubleFunction$_V_WRP(doubleFunction);
    }

    public Object apply(double value) {
        return this.wrappedValue.apply(value);
    }
}
