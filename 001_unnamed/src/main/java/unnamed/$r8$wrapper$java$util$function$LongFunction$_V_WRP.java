/*
 * Adapts a LongFunction: apply forwards its long argument to the stored delegate and returns the
 * object the delegate produces.
 */
package unnamed;

import java.util.function.LongFunction;

public final class $r8$wrapper$java$util$function$LongFunction$_V_WRP implements LongFunction {
    final java.util.function.LongFunction wrappedValue;

    private $r8$wrapper$java$util$function$LongFunction$_V_WRP(java.util.function.LongFunction longFunction) {
        this.wrappedValue = longFunction;
    }

    public static LongFunction convert(java.util.function.LongFunction longFunction) {
        // Null stays null. The private constructor is reached only from here.
        if (longFunction == null) {
            return null;
        }
        return new $r8$wrapper$java$util$function$LongFunction$_V_WRP(longFunction);
    }

    public Object apply(long value) {
        return this.wrappedValue.apply(value);
    }
}
