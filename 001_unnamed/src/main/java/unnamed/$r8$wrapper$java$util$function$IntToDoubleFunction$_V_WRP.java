/*
 * Adapts an IntToDoubleFunction: the wrapper only stores a delegate, and applyAsDouble forwards
 * the int to it and returns the double it computes.
 */
package unnamed;

import java.util.function.IntToDoubleFunction;

public final class $r8$wrapper$java$util$function$IntToDoubleFunction$_V_WRP implements IntToDoubleFunction {
    final java.util.function.IntToDoubleFunction wrappedValue;

    private $r8$wrapper$java$util$function$IntToDoubleFunction$_V_WRP(java.util.function.IntToDoubleFunction intToDoubleFunction) {
        this.wrappedValue = intToDoubleFunction;
    }

    public static IntToDoubleFunction convert(java.util.function.IntToDoubleFunction intToDoubleFunction) {
        // A null function gives back null, so a wrapper always holds a real delegate.
        if (intToDoubleFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$IntToDoubleFunction$_V_WRP(intToDoubleFunction);
    }

    public double applyAsDouble(int value) {
        return this.wrappedValue.applyAsDouble(value);
    }
}
